package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument to Throwable and passes it to manager.onWriteError; other types throw.
 */
final class HandlerFailAction implements rx.c.b_2 {
    private final PeripheralManager manager;

    private HandlerFailAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.c.b_2 create(PeripheralManager peripheralManager) {
        return new HandlerFailAction(peripheralManager);
    }

    @Override
    public void a(Object obj) {
        this.manager.onWriteError((Throwable) obj);
    }
}
