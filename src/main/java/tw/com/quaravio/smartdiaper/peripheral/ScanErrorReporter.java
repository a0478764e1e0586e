package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Same routing as ScanErrorHandler, so both error paths produce the same log entry and toast.
 */
final class ScanErrorReporter implements rx.c.b_2 {

    private final PeripheralScanner controller;

    public static rx.c.b_2 create(PeripheralScanner controller) {
        return new ScanErrorReporter(controller);
    }

    private ScanErrorReporter(PeripheralScanner controller) {
        this.controller = controller;
    }

    @Override
    public void a(Object throwable) {
        this.controller.handleScanError((Throwable) throwable);
    }

}
