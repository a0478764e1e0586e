package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Stateless shared instance; casts to Throwable for PeripheralManager.logWriteError.
 */
final class ThrowableLogAction implements rx.c.b_2 {
    private static final ThrowableLogAction INSTANCE = new ThrowableLogAction();

    private ThrowableLogAction() {
    }

    public static rx.c.b_2 instance() {
        return INSTANCE;
    }

    @Override
    public void a(Object obj) {
        PeripheralManager.logWriteError((Throwable) obj);
    }
}
