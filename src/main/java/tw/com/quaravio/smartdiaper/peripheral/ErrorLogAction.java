package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Stateless shared instance; casts to Throwable for PeripheralManager.logConnectionError.
 */
final class ErrorLogAction implements rx.c.b_2 {
    private static final ErrorLogAction INSTANCE = new ErrorLogAction();

    private ErrorLogAction() {
    }

    public static rx.c.b_2 instance() {
        return INSTANCE;
    }

    @Override
    public void a(Object obj) {
        PeripheralManager.logConnectionError((Throwable) obj);
    }
}
