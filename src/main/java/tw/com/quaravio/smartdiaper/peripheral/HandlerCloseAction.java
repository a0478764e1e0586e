package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument to Throwable and passes it to manager.onStateStreamError; other types throw.
 */
final class HandlerCloseAction implements rx.c.b_2 {
    private final PeripheralManager manager;

    private HandlerCloseAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.c.b_2 create(PeripheralManager peripheralManager) {
        return new HandlerCloseAction(peripheralManager);
    }

    @Override
    public void a(Object obj) {
        this.manager.onStateStreamError((Throwable) obj);
    }
}
