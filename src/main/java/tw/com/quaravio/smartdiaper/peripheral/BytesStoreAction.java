package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument to byte[] and passes it to manager.processMessage; other types throw.
 */
final class BytesStoreAction implements rx.functions.Action1 {
    private final PeripheralManager manager;

    private BytesStoreAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.functions.Action1 create(PeripheralManager peripheralManager) {
        return new BytesStoreAction(peripheralManager);
    }

    @Override
    public void call(Object obj) {
        this.manager.processMessage((byte[]) obj);
    }
}
