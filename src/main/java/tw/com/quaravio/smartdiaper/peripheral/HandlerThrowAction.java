package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument to Throwable and passes it to manager.onNotificationError; other types throw.
 */
final class HandlerThrowAction implements rx.functions.Action1 {
    private final PeripheralManager manager;

    private HandlerThrowAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.functions.Action1 create(PeripheralManager peripheralManager) {
        return new HandlerThrowAction(peripheralManager);
    }

    @Override
    public void call(Object obj) {
        this.manager.onNotificationError((Throwable) obj);
    }
}
