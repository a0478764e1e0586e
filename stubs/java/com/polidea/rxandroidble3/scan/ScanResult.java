// Stand-in for RxAndroidBle (RxJava 3 flavour): one advertisement seen by a scan, as the device that sent it.
package com.polidea.rxandroidble3.scan;

import com.polidea.rxandroidble3.RxBleDevice;

/**
 * Holds no RSSI or record, unlike RxAndroidBle.
 */
public class ScanResult {

    private final RxBleDevice bleDevice;

    public ScanResult(RxBleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public RxBleDevice getBleDevice() {
        return bleDevice;
    }
}
