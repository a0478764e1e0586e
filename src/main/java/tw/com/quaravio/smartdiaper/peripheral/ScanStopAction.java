/*
 * Runs when the scan subscription is unsubscribed and clears the scanner's subscription, so
 * isScanning reports false and the next enable request starts a new scan.
 */
package tw.com.quaravio.smartdiaper.peripheral;

final class ScanStopAction implements rx.functions.Action0 {

    private final PeripheralScanner controller;

    public static rx.functions.Action0 create(PeripheralScanner controller) {
        return new ScanStopAction(controller);
    }

    private ScanStopAction(PeripheralScanner controller) {
        this.controller = controller;
    }

    @Override
    public void call() {
        this.controller.clearSubscription();
    }

}
