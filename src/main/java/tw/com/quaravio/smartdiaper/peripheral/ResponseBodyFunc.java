package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Stateless shared instance; returns the result of calling a() on the argument.
 */
final class ResponseBodyFunc implements rx.c.f_2 {
    private static final ResponseBodyFunc INSTANCE = new ResponseBodyFunc();

    private ResponseBodyFunc() {
    }

    public static rx.c.f_2 instance() {
        return INSTANCE;
    }

    @Override
    public Object a(Object obj) {
        return ((com.b.a.j) obj).a();
    }
}
