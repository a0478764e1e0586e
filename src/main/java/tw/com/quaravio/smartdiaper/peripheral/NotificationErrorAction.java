/*
 * Adapts PeripheralManager's notification-error handler to an RxJava 1 Action1, suitable as a
 * subscribe call's error callback. create binds one manager, and each call forwards the throwable
 * to it.
 */
package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument to Throwable and passes it to manager.onNotificationError; other types throw.
 */
final class NotificationErrorAction implements rx.functions.Action1 {
    private final PeripheralManager manager;

    private NotificationErrorAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.functions.Action1 create(PeripheralManager peripheralManager) {
        return new NotificationErrorAction(peripheralManager);
    }

    @Override
    public void call(Object obj) {
        this.manager.onNotificationError((Throwable) obj);
    }
}
