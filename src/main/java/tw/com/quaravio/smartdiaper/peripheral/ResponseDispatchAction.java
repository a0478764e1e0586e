package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument and passes it to manager.onServicesDiscovered; a mismatched type throws.
 */
final class ResponseDispatchAction implements rx.c.b_2 {
    private final PeripheralManager manager;

    private ResponseDispatchAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.c.b_2 create(PeripheralManager peripheralManager) {
        return new ResponseDispatchAction(peripheralManager);
    }

    @Override
    public void a(Object obj) {
        this.manager.onServicesDiscovered((com.b.a.l) obj);
    }
}
