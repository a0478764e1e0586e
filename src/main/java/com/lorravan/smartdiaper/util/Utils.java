package tw.com.quaravio.smartdiaper.util;

import android.content.Context;

import java.util.ArrayList;

public class BleDeviceChecker {
    /**
     * Exact string match, so letter case must agree with the stored address.
     */
    public static boolean isConnectedDevice(Context context, String mac) {
        // Look up the stored list of connected device addresses.

        PrefStore prefStore = new PrefStore(context);

        ArrayList<String> addresses = prefStore.getStringList("tinydb_ble_connected_device_address");
        if (addresses.size() > 0) {
            if (addresses.contains(mac)) {
                return true;
            }
        }

        return false;
    }
}
