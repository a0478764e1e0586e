package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Passes the no-argument call a() on to manager.onStateStreamFinished, one instance per manager.
 */
final class HandlerRunAction implements rx.c.a_2 {
    private final PeripheralManager manager;

    private HandlerRunAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.c.a_2 create(PeripheralManager peripheralManager) {
        return new HandlerRunAction(peripheralManager);
    }

    @Override
    public void a() {
        this.manager.onStateStreamFinished();
    }
}
