/*
 * Adapts PeripheralManager's connection-error handler to an RxJava 1 Action1, which can serve as
 * the error callback of a subscribe call. create binds one manager, and each call forwards the
 * throwable to it.
 */
package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument to Throwable and passes it to manager.onConnectionError; other types throw.
 */
final class ConnectionErrorAction implements rx.functions.Action1 {
    private final PeripheralManager manager;

    private ConnectionErrorAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.functions.Action1 create(PeripheralManager peripheralManager) {
        return new ConnectionErrorAction(peripheralManager);
    }

    @Override
    public void call(Object obj) {
        this.manager.onConnectionError((Throwable) obj);
    }
}
