/*
 * Adapts PeripheralManager's write-error handler to an RxJava 1 Action1, usable as the error
 * callback of a subscribe call. create binds one manager, which receives every throwable passed
 * in.
 */
package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument to Throwable and passes it to manager.onWriteError; other types throw.
 */
final class WriteErrorAction implements rx.functions.Action1 {
    private final PeripheralManager manager;

    private WriteErrorAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.functions.Action1 create(PeripheralManager peripheralManager) {
        return new WriteErrorAction(peripheralManager);
    }

    @Override
    public void call(Object obj) {
        this.manager.onWriteError((Throwable) obj);
    }
}
