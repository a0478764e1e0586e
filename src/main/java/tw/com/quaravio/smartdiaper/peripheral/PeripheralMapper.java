package tw.com.quaravio.smartdiaper.peripheral;

/**
 * A single stateless instance, so the same function object maps every scan result.
 */
final class PeripheralMapper implements rx.c.f_2 {
    private static final PeripheralMapper INSTANCE = new PeripheralMapper();

    private PeripheralMapper() {
    }

    public static rx.c.f_2 getInstance() {
        return INSTANCE;
    }

    @Override
    public Object a(Object scanResult) {
        return PeripheralManager.access$1300((com.b.a.j) scanResult);
    }

}
