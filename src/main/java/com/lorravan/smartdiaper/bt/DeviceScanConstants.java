/*
 * Holds the broadcast action and extra key strings for device scan results, matching those in
 * BluetoothLeUart.
 */
package com.lorravan.smartdiaper.bt;

public class DeviceScanConstants {
    public static final String DEVICE_SCAN_RESULT = "com.hypermatix.bluetooth.DEVICE_SCAN_RESULT";
    public static final String EXTRA_NAME = "com.hypermatix.bluetooth.EXTRA_NAME";
    public static final String EXTRA_ADDRESS = "com.hypermatix.bluetooth.EXTRA_ADDRESS";

}
