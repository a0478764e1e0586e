/*
 * One shared, stateless RxJava action that casts each emitted value to an Observable and hands it
 * to PeripheralManager.consumeObservable, returning nothing.
 */
package tw.com.quaravio.smartdiaper.peripheral;

final class ResultSubscriberAction implements rx.functions.Action1 {
    private static final ResultSubscriberAction INSTANCE = new ResultSubscriberAction();

    private ResultSubscriberAction() {
    }

    public static rx.functions.Action1 instance() {
        return INSTANCE;
    }

    @Override
    public void call(Object obj) {
        PeripheralManager.consumeObservable((rx.Observable) obj);
    }
}
