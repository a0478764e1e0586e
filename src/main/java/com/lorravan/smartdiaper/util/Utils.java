/*
 * Checks whether an address is in the connected-device list that TinyDB stores under a fixed key.
 * A new TinyDB is built on every call, and an absent or empty list gives false.
 */
package com.lorravan.smartdiaper.util;

import android.content.Context;

import java.util.ArrayList;

public class Utils {
    /**
     * Exact string match, so letter case must agree with the stored address.
     */
    public static boolean checkDeviceConnected(Context context, String mac) {
        // Look up the stored list of connected device addresses.

        TinyDB prefStore = new TinyDB(context);

        ArrayList<String> addresses = prefStore.getListString("tinydb_ble_connected_device_address");
        if (addresses.size() > 0) {
            if (addresses.contains(mac)) {
                return true;
            }
        }

        return false;
    }
}
