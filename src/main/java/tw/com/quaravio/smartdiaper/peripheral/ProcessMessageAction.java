/*
 * Binds one PeripheralManager to an RxJava 1 Action1, so each byte array it is called with goes to
 * that manager's processMessage, for example as a subscription's onNext handler.
 */
package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument to byte[] and passes it to manager.processMessage; other types throw.
 */
final class ProcessMessageAction implements rx.functions.Action1 {
    private final PeripheralManager manager;

    private ProcessMessageAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.functions.Action1 create(PeripheralManager peripheralManager) {
        return new ProcessMessageAction(peripheralManager);
    }

    @Override
    public void call(Object obj) {
        this.manager.processMessage((byte[]) obj);
    }
}
