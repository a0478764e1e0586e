/*
 * One shared, stateless RxJava action that casts each error it receives to Throwable and hands it
 * to PeripheralManager.logConnectionError.
 */
package tw.com.quaravio.smartdiaper.peripheral;

final class ErrorLogAction implements rx.functions.Action1 {
    private static final ErrorLogAction INSTANCE = new ErrorLogAction();

    private ErrorLogAction() {
    }

    public static rx.functions.Action1 instance() {
        return INSTANCE;
    }

    @Override
    public void call(Object obj) {
        PeripheralManager.logConnectionError((Throwable) obj);
    }
}
