/*
 * One shared, stateless RxJava action that casts each error it receives to Throwable and passes it
 * to PeripheralManager.logProcessError.
 */
package tw.com.quaravio.smartdiaper.peripheral;

final class ErrorDispatchAction implements rx.functions.Action1 {
    private static final ErrorDispatchAction INSTANCE = new ErrorDispatchAction();

    private ErrorDispatchAction() {
    }

    public static rx.functions.Action1 instance() {
        return INSTANCE;
    }

    @Override
    public void call(Object obj) {
        PeripheralManager.logProcessError((Throwable) obj);
    }
}
