package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Stateless shared instance; casts to byte[] for PeripheralManager.processMessage.
 */
final class BytesLogAction implements rx.c.b_2 {
    private static final BytesLogAction INSTANCE = new BytesLogAction();

    private BytesLogAction() {
    }

    public static rx.c.b_2 instance() {
        return INSTANCE;
    }

    @Override
    public void a(Object obj) {
        PeripheralManager.processMessage((byte[]) obj);
    }
}
