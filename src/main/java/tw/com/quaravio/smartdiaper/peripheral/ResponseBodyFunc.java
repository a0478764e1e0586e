package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Stateless shared instance; returns the result of calling discoverServices() on the argument.
 */
final class ResponseBodyFunc implements rx.functions.Func1 {
    private static final ResponseBodyFunc INSTANCE = new ResponseBodyFunc();

    private ResponseBodyFunc() {
    }

    public static rx.functions.Func1 instance() {
        return INSTANCE;
    }

    @Override
    public Object call(Object obj) {
        return ((com.polidea.rxandroidble.RxBleConnection) obj).discoverServices();
    }
}
