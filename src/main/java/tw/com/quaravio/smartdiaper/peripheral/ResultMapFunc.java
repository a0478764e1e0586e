/*
 * One shared, stateless RxJava mapping function that casts each value to an Observable and returns
 * what PeripheralManager.passThrough gives for it.
 */
package tw.com.quaravio.smartdiaper.peripheral;

final class ResultMapFunc implements rx.functions.Func1 {
    private static final ResultMapFunc INSTANCE = new ResultMapFunc();

    private ResultMapFunc() {
    }

    public static rx.functions.Func1 instance() {
        return INSTANCE;
    }

    @Override
    public Object call(Object obj) {
        return PeripheralManager.passThrough((rx.Observable) obj);
    }
}
