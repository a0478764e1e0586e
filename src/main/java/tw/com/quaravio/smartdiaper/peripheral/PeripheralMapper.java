package tw.com.quaravio.smartdiaper.peripheral;

/**
 * A single stateless instance, so the same function object maps every connection.
 */
final class PeripheralMapper implements rx.functions.Func1 {
    private static final PeripheralMapper INSTANCE = new PeripheralMapper();

    private PeripheralMapper() {
    }

    public static rx.functions.Func1 getInstance() {
        return INSTANCE;
    }

    @Override
    public Object call(Object connection) {
        return PeripheralManager.setupNotification((com.polidea.rxandroidble.RxBleConnection) connection);
    }

}
