/*
 * Binds one PeripheralManager into an RxJava no-argument action, built only through the static
 * create factory, so a stream's completion or similar callback can reach that manager.
 */
package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Calls manager.disconnect when call() runs, one instance per manager.
 */
final class HandlerCompleteAction implements rx.functions.Action0 {
    private final PeripheralManager manager;

    private HandlerCompleteAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.functions.Action0 create(PeripheralManager peripheralManager) {
        return new HandlerCompleteAction(peripheralManager);
    }

    @Override
    public void call() {
        this.manager.disconnect();
    }
}
