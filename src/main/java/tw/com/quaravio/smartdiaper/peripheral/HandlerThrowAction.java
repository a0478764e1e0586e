package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument to Throwable and passes it to manager.onNotificationError; other types throw.
 */
final class HandlerThrowAction implements rx.c.b_2 {
    private final PeripheralManager manager;

    private HandlerThrowAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.c.b_2 create(PeripheralManager peripheralManager) {
        return new HandlerThrowAction(peripheralManager);
    }

    @Override
    public void a(Object obj) {
        this.manager.onNotificationError((Throwable) obj);
    }
}
