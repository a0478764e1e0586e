// Stand-in for RxAndroidBle (RxJava 3 flavour): the GATT services found by a service discovery.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * Lacks RxAndroidBle's getService and getCharacteristic lookups.
 */
public class RxBleDeviceServices {

    private final List<BluetoothGattService> services;

    RxBleDeviceServices(List<BluetoothGattService> services) {
        this.services = services;
    }

    public List<BluetoothGattService> getBluetoothGattServices() {
        return services;
    }
}
