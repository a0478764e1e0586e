/*
 * Binds one PeripheralManager into an RxJava no-argument action, created only through the static
 * factory, so a stream callback can notify that manager without a lambda.
 */
package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Passes the no-argument call() on to manager.onStateStreamFinished, one instance per manager.
 */
final class HandlerRunAction implements rx.functions.Action0 {
    private final PeripheralManager manager;

    private HandlerRunAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.functions.Action0 create(PeripheralManager peripheralManager) {
        return new HandlerRunAction(peripheralManager);
    }

    @Override
    public void call() {
        this.manager.onStateStreamFinished();
    }
}
