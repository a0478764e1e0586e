/*
 * Adapts PeripheralManager's state-stream error handler to an RxJava 1 Action1 for use as a
 * subscribe call's error callback. create binds one manager, and each call forwards the throwable
 * there.
 */
package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument to Throwable and passes it to manager.onStateStreamError; other types throw.
 */
final class StateStreamErrorAction implements rx.functions.Action1 {
    private final PeripheralManager manager;

    private StateStreamErrorAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.functions.Action1 create(PeripheralManager peripheralManager) {
        return new StateStreamErrorAction(peripheralManager);
    }

    @Override
    public void call(Object obj) {
        this.manager.onStateStreamError((Throwable) obj);
    }
}
