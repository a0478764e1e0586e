package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Forwards each scan result to onScanResult; the value must be a com.b.a.p or the cast throws.
 */
final class ScanResultHandler implements rx.c.b_2 {

    private final PeripheralScanner controller;

    public static rx.c.b_2 create(PeripheralScanner controller) {
        return new ScanResultHandler(controller);
    }

    private ScanResultHandler(PeripheralScanner controller) {
        this.controller = controller;
    }

    @Override
    public void a(Object scanResult) {
        this.controller.onScanResult((com.b.a.p) scanResult);
    }

}
