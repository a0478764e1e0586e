/*
 * Binds one PeripheralManager into an RxJava action that casts each emitted value to a BLE
 * connection state and passes it to that manager's onConnectionStateChange; any other type fails
 * the cast.
 */
package tw.com.quaravio.smartdiaper.peripheral;

final class ResponseStoreAction implements rx.functions.Action1 {
    private final PeripheralManager manager;

    private ResponseStoreAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.functions.Action1 create(PeripheralManager peripheralManager) {
        return new ResponseStoreAction(peripheralManager);
    }

    @Override
    public void call(Object obj) {
        this.manager.onConnectionStateChange((com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState) obj);
    }
}
