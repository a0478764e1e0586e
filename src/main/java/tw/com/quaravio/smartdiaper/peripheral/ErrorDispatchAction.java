package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Stateless shared instance; casts to Throwable for PeripheralManager.logProcessError.
 */
final class ErrorDispatchAction implements rx.c.b_2 {
    private static final ErrorDispatchAction INSTANCE = new ErrorDispatchAction();

    private ErrorDispatchAction() {
    }

    public static rx.c.b_2 instance() {
        return INSTANCE;
    }

    @Override
    public void a(Object obj) {
        PeripheralManager.logProcessError((Throwable) obj);
    }
}
