package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Forwards each scan result to onScanResult; the value must be a RxBleScanResult or the cast throws.
 */
final class ScanResultHandler implements rx.functions.Action1 {

    private final PeripheralScanner controller;

    public static rx.functions.Action1 create(PeripheralScanner controller) {
        return new ScanResultHandler(controller);
    }

    private ScanResultHandler(PeripheralScanner controller) {
        this.controller = controller;
    }

    @Override
    public void call(Object scanResult) {
        this.controller.onScanResult((com.polidea.rxandroidble.RxBleScanResult) scanResult);
    }

}
