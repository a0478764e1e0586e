/*
 * One shared, stateless RxJava action that casts each error it receives to Throwable and passes it
 * to PeripheralManager.logWriteError.
 */
package tw.com.quaravio.smartdiaper.peripheral;

final class ThrowableLogAction implements rx.functions.Action1 {
    private static final ThrowableLogAction INSTANCE = new ThrowableLogAction();

    private ThrowableLogAction() {
    }

    public static rx.functions.Action1 instance() {
        return INSTANCE;
    }

    @Override
    public void call(Object obj) {
        PeripheralManager.logWriteError((Throwable) obj);
    }
}
