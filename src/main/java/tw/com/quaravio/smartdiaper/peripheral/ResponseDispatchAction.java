/*
 * Binds one PeripheralManager into an RxJava action that casts each emitted value to
 * RxBleDeviceServices and passes it to that manager's onServicesDiscovered; any other type fails
 * the cast.
 */
package tw.com.quaravio.smartdiaper.peripheral;

final class ResponseDispatchAction implements rx.functions.Action1 {
    private final PeripheralManager manager;

    private ResponseDispatchAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.functions.Action1 create(PeripheralManager peripheralManager) {
        return new ResponseDispatchAction(peripheralManager);
    }

    @Override
    public void call(Object obj) {
        this.manager.onServicesDiscovered((com.polidea.rxandroidble.RxBleDeviceServices) obj);
    }
}
