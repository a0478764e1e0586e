package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument and passes it to manager.onConnectionStateChange; a mismatched type throws.
 */
final class ResponseStoreAction implements rx.c.b_2 {
    private final PeripheralManager manager;

    private ResponseStoreAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.c.b_2 create(PeripheralManager peripheralManager) {
        return new ResponseStoreAction(peripheralManager);
    }

    @Override
    public void a(Object obj) {
        this.manager.onConnectionStateChange((com.b.a.j.b_2) obj);
    }
}
