/*
 * Wraps PeripheralManager's connection-failure handler as an RxJava 1 Action1. create ties it to
 * one manager instance, and each call hands the received throwable to that manager and nothing
 * else.
 */
package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument to Throwable and passes it to manager.onConnectionFailure; other argument
 * types throw.
 */
final class ConnectionFailureAction implements rx.functions.Action1 {
    private final PeripheralManager manager;

    private ConnectionFailureAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.functions.Action1 create(PeripheralManager peripheralManager) {
        return new ConnectionFailureAction(peripheralManager);
    }

    @Override
    public void call(Object obj) {
        this.manager.onConnectionFailure((Throwable) obj);
    }
}
