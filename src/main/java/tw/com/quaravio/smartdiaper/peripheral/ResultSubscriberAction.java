package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Stateless, so one shared instance is reused; forwards to PeripheralManager.consumeObservable.
 */
final class ResultSubscriberAction implements rx.c.b_2 {
    private static final ResultSubscriberAction INSTANCE = new ResultSubscriberAction();

    private ResultSubscriberAction() {
    }

    public static rx.c.b_2 instance() {
        return INSTANCE;
    }

    @Override
    public void a(Object obj) {
        PeripheralManager.consumeObservable((rx.c_2) obj);
    }
}
