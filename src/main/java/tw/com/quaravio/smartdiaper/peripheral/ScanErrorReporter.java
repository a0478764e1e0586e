/*
 * Error callback that casts the value to Throwable and passes it to handleScanError; this is the
 * handler scanForDevices subscribes with.
 */
package tw.com.quaravio.smartdiaper.peripheral;

final class ScanErrorReporter implements rx.functions.Action1 {

    private final PeripheralScanner controller;

    public static rx.functions.Action1 create(PeripheralScanner controller) {
        return new ScanErrorReporter(controller);
    }

    private ScanErrorReporter(PeripheralScanner controller) {
        this.controller = controller;
    }

    @Override
    public void call(Object throwable) {
        this.controller.handleScanError((Throwable) throwable);
    }

}
