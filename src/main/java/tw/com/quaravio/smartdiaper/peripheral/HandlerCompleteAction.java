package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Calls manager.disconnect when a() runs, one instance per manager.
 */
final class HandlerCompleteAction implements rx.c.a_2 {
    private final PeripheralManager manager;

    private HandlerCompleteAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.c.a_2 create(PeripheralManager peripheralManager) {
        return new HandlerCompleteAction(peripheralManager);
    }

    @Override
    public void a() {
        this.manager.disconnect();
    }
}
