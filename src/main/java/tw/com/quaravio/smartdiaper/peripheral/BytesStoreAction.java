package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument to byte[] and passes it to manager.consumeBytes; other types throw.
 */
final class BytesStoreAction implements rx.c.b_2 {
    private final PeripheralManager manager;

    private BytesStoreAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.c.b_2 create(PeripheralManager peripheralManager) {
        return new BytesStoreAction(peripheralManager);
    }

    @Override
    public void a(Object obj) {
        this.manager.consumeBytes((byte[]) obj);
    }
}
