package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Routes scan errors to handleScanError; a value that is not a Throwable fails the cast.
 */
final class ScanErrorHandler implements rx.c.b_2 {

    private final PeripheralScanner controller;

    public static rx.c.b_2 create(PeripheralScanner controller) {
        return new ScanErrorHandler(controller);
    }

    private ScanErrorHandler(PeripheralScanner controller) {
        this.controller = controller;
    }

    @Override
    public void a(Object throwable) {
        this.controller.handleScanError((Throwable) throwable);
    }

}
