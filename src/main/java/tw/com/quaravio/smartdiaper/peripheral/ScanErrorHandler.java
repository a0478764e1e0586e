/*
 * Error callback for the scan subscription. It casts the value to Throwable and hands it to the
 * scanner's handleScanError, so any other value throws.
 */
package tw.com.quaravio.smartdiaper.peripheral;

final class ScanErrorHandler implements rx.functions.Action1 {

    private final PeripheralScanner controller;

    public static rx.functions.Action1 create(PeripheralScanner controller) {
        return new ScanErrorHandler(controller);
    }

    private ScanErrorHandler(PeripheralScanner controller) {
        this.controller = controller;
    }

    @Override
    public void call(Object throwable) {
        this.controller.handleScanError((Throwable) throwable);
    }

}
