package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Stateless shared instance; returns whatever PeripheralManager.passThrough returns for the
 * argument.
 */
final class ResultMapFunc implements rx.c.f_2 {
    private static final ResultMapFunc INSTANCE = new ResultMapFunc();

    private ResultMapFunc() {
    }

    public static rx.c.f_2 instance() {
        return INSTANCE;
    }

    @Override
    public Object a(Object obj) {
        return PeripheralManager.passThrough((rx.c_2) obj);
    }
}
