// Stand-in for RxAndroidBle (RxJava 3 flavour): one GATT connection over android.bluetooth; its callbacks are handled on the main thread.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class RxBleConnection {

    public enum RxBleConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED, DISCONNECTING
    }

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RxBleDevice device;
    private final ObservableEmitter<RxBleConnection> connectionEmitter;
    private BluetoothGatt gatt;
    private boolean closed;

    // GATT answers one request at a time, so each answer goes to the oldest request of its kind.
    private final LinkedList<SingleEmitter<RxBleDeviceServices>> pendingDiscoveries = new LinkedList<>();
    private final LinkedList<SingleEmitter<byte[]>> pendingWrites = new LinkedList<>();
    private final LinkedList<ObservableEmitter<Observable<byte[]>>> pendingNotificationSetups = new LinkedList<>();
    private final Map<UUID, PublishSubject<byte[]>> notifications = new HashMap<>();

    RxBleConnection(RxBleDevice device, ObservableEmitter<RxBleConnection> connectionEmitter) {
        this.device = device;
        this.connectionEmitter = connectionEmitter;
    }

    void connect(Context context, boolean autoConnect) {
        gatt = device.getBluetoothDevice().connectGatt(context, autoConnect, callback);
    }

    void close() {
        if (!closed) {
            closed = true;
            gatt.disconnect();
            gatt.close();
            device.setConnectionState(RxBleConnectionState.DISCONNECTED);
        }
    }

    /**
     * Each call starts a new discovery in this stub, unlike RxAndroidBle, which caches the first
     * discovery's result for the connection so later calls do no GATT work.
     */
    public Single<RxBleDeviceServices> discoverServices() {
        return Single.create(emitter -> {
            pendingDiscoveries.add(emitter);
            // There is no operation queue in this stub: a request made while another is in flight
            // usually gets false from gatt and fails at once, whereas RxAndroidBle queues GATT
            // operations and runs them one by one.
            if (!gatt.discoverServices()) {
                pendingDiscoveries.remove(emitter);
                emitter.onError(new IllegalStateException("Service discovery did not start"));
            }
        });
    }

    /** Enables notification (and writes 01 00 to its 0x2902 descriptor, if any), then emits the stream of its values. */
    public Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid) {
        // Disposing the returned observable leaves notification on in this stub, unlike
        // RxAndroidBle, which writes the disable value to the descriptor when the last subscriber
        // leaves.
        return Observable.create(emitter -> {
            BluetoothGattCharacteristic characteristic = findCharacteristic(characteristicUuid);
            if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                emitter.onError(new IllegalStateException("Cannot enable notification of " + characteristicUuid));
                return;
            }
            PublishSubject<byte[]> values = notifications.get(characteristicUuid);
            if (values == null) {
                values = PublishSubject.create();
                notifications.put(characteristicUuid, values);
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // A characteristic without a 0x2902 descriptor still gets its stream here, unlike
            // RxAndroidBle, which errors with BleCannotSetCharacteristicNotificationException in
            // its default setup mode.
            if (descriptor == null) {
                emitter.onNext(values);
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            pendingNotificationSetups.add(emitter);
            if (!gatt.writeDescriptor(descriptor)) {
                pendingNotificationSetups.remove(emitter);
                emitter.onError(new IllegalStateException("Cannot write the descriptor of " + characteristicUuid));
            }
        });
    }

    public Single<byte[]> writeCharacteristic(UUID characteristicUuid, byte[] data) {
        return Single.create(emitter -> {
            BluetoothGattCharacteristic characteristic = findCharacteristic(characteristicUuid);
            if (characteristic == null) {
                emitter.onError(new IllegalStateException("No characteristic " + characteristicUuid));
                return;
            }
            characteristic.setValue(data);
            pendingWrites.add(emitter);
            if (!gatt.writeCharacteristic(characteristic)) {
                pendingWrites.remove(emitter);
                emitter.onError(new IllegalStateException("Cannot write " + characteristicUuid));
            }
        });
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    private void onMain(Runnable runnable) {
        mainHandler.post(() -> {
            if (!closed) {
                runnable.run();
            }
        });
    }

    private void onValue(UUID uuid, byte[] value) {
        onMain(() -> {
            PublishSubject<byte[]> values = notifications.get(uuid);
            if (values != null) {
                values.onNext(value);
            }
        });
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            onMain(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (device.getConnectionState() != RxBleConnectionState.CONNECTED) {
                        device.setConnectionState(RxBleConnectionState.CONNECTED);
                        connectionEmitter.onNext(RxBleConnection.this);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    close();
                    // The link loss arrives as an IllegalStateException here, unlike RxAndroidBle,
                    // which signals BleDisconnectedException.
                    connectionEmitter.tryOnError(new IllegalStateException(
                            "Disconnected from " + device.getMacAddress() + " with status " + status));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            onMain(() -> {
                SingleEmitter<RxBleDeviceServices> emitter = pendingDiscoveries.poll();
                if (emitter == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    emitter.onSuccess(new RxBleDeviceServices(gatt.getServices()));
                } else {
                    emitter.tryOnError(new IllegalStateException("Service discovery failed with status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            onMain(() -> {
                SingleEmitter<byte[]> emitter = pendingWrites.poll();
                if (emitter == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    emitter.onSuccess(value);
                } else {
                    emitter.tryOnError(new IllegalStateException("Write failed with status " + status));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            onMain(() -> {
                ObservableEmitter<Observable<byte[]>> emitter = pendingNotificationSetups.poll();
                if (emitter == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    emitter.onNext(notifications.get(uuid));
                } else {
                    emitter.tryOnError(new IllegalStateException("Descriptor write failed with status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onValue(characteristic.getUuid(), characteristic.getValue().clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            onValue(characteristic.getUuid(), value);
        }
    };
}
