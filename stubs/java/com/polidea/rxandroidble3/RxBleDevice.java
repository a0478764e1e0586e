// Stand-in for RxAndroidBle (RxJava 3 flavour): one remote device; connects with BluetoothDevice.connectGatt and reports its connection state.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class RxBleDevice {

    private final Context context;
    private final BluetoothDevice bluetoothDevice;
    private final PublishSubject<RxBleConnection.RxBleConnectionState> stateChanges = PublishSubject.create();
    private RxBleConnection.RxBleConnectionState connectionState = RxBleConnection.RxBleConnectionState.DISCONNECTED;

    RxBleDevice(Context context, BluetoothDevice bluetoothDevice) {
        this.context = context;
        this.bluetoothDevice = bluetoothDevice;
    }

    /** Emits each later change of the connection state (not the current one). */
    public Observable<RxBleConnection.RxBleConnectionState> observeConnectionStateChanges() {
        return stateChanges;
    }

    public RxBleConnection.RxBleConnectionState getConnectionState() {
        return connectionState;
    }

    void setConnectionState(RxBleConnection.RxBleConnectionState state) {
        if (state != connectionState) {
            connectionState = state;
            stateChanges.onNext(state);
        }
    }

    /** Emits the connection once connected; errors when the link drops; disposing closes the link. */
    public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
        // Each subscription opens its own GATT link in this stub, unlike RxAndroidBle, which
        // errors with BleAlreadyConnectedException while a connection is already established.
        return Observable.create(emitter -> {
            RxBleConnection connection = new RxBleConnection(this, emitter);
            emitter.setCancellable(connection::close);
            setConnectionState(RxBleConnection.RxBleConnectionState.CONNECTING);
            connection.connect(context, autoConnect);
        });
    }

    public String getName() {
        return bluetoothDevice.getName();
    }

    public String getMacAddress() {
        return bluetoothDevice.getAddress();
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
