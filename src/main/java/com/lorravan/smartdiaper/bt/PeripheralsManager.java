/*
 * Keeps one in-memory list of PeripheralManager entries for the whole process, loaded from
 * PeripheralsDataStorageManager when the singleton is first used. Lookups match MAC addresses
 * without regard to case, or Bluetooth names exactly. Adding appends to the list, persists the
 * entry, then notifies its comfort-level manager. Removing deletes from storage first, then
 * disconnects the entry and drops it from the list. get returns the internal list itself, so
 * callers see and change the same list.
 */
package com.lorravan.smartdiaper.bt;

import android.util.Log;

import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.lorravan.smartdiaper.data.local.model.PeripheralsDataStorageManager;

import java.util.ArrayList;

// Mgr for various peripherals.
public class PeripheralsManager {
    final static String TAG = "PeripheralsManager";
    private ArrayList<PeripheralManager> PeripheralManagers;
    private int currentIndex = -1;

    private PeripheralsManager() {

        // Each stored peripheral sends its sensor value notification once, when the singleton is
        // created.
        PeripheralManagers = PeripheralsDataStorageManager.getStoredPeripheralData(null);
        for (PeripheralManager peripheralManager : PeripheralManagers) {
            peripheralManager.sendSensorValueNotification();
        }
        Log.d(TAG, "PeripheralsManager: stored devices: " + PeripheralManagers.size());
    }

    public static PeripheralsManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Order: in-memory list, then storage, then the location update on the new entry's
     * comfort-level manager.
     */
    private void add(PeripheralManager item) {
        PeripheralManagers.add(item);
        PeripheralsDataStorageManager.storePeripheralData(item);
        item.diaperComfortLevelManager.locationInfoUpdated();
    }

    /**
     * Any stored entry with MAC "DUMMY", or one equal to item.macAddress ignoring case, counts as
     * a match; for example stored "AA:BB:CC:DD:EE:FF" matches item "aa:bb:cc:dd:ee:ff". On a match
     * update is called and nothing is added. In every case the argument is returned, not the
     * stored entry.
     */
    public PeripheralManager setByPeripheralManagerID(PeripheralManager item) {

        for (PeripheralManager PeripheralManager : PeripheralManagers) {
            String devMacAddress = PeripheralManager.macAddress;
            if (
                    "DUMMY".equals(PeripheralManager.macAddress) ||
                            item.macAddress.toLowerCase().equals(
                                    PeripheralManager.macAddress.toLowerCase()
                            )

                    ) {

                update(item);
                return item;
            }
        }
        add(item);
        return item;
    }

    public void DisconnectAll() {

        for (PeripheralManager item : PeripheralManagers) {
            item.Disconnect();
            item.cancelDisconnectNotification();
        }
    }

    /**
     * Storage removal happens even if no list entry matches, in which case false is returned.
     * Returning right after removing by index keeps the for-each loop from advancing over the
     * changed list.
     */
    public boolean remove(String mac) {
        PeripheralsDataStorageManager.removePeripheral(mac);
        int itr = 0;
        for (PeripheralManager item : PeripheralManagers) {
            if (item.macAddress.toLowerCase().equals(mac.toLowerCase())
                    ) {

                Log.d(TAG, "SDM remove: Found peripheral, removing! ");
                item.Disconnect();
                item.cancelDisconnectNotification();
                PeripheralManagers.remove(itr);
                return true;
            }
            itr++;
        }
        return false;
    }

    /**
     * Returns the first entry whose MAC matches ignoring case, or null if none does.
     */
    public PeripheralManager getItem(String devMacAddress) {


        for (PeripheralManager PeripheralManager : PeripheralManagers) {
            String cachedMACAddress = PeripheralManager.macAddress.toLowerCase();
            if (devMacAddress.toLowerCase().equals(cachedMACAddress)) {
                return PeripheralManager;
            }

        }
        return null;

    }

    /**
     * Unlike getItem, the name comparison is case-sensitive; returns null when no entry matches.
     */
    public PeripheralManager getItemByBTName(String devBTName) {
        for (PeripheralManager PeripheralManager : PeripheralManagers) {
            if (PeripheralManager.bluetoothName.equals(devBTName)) {
                return PeripheralManager;
            }

        }

        return null;
    }

    public ArrayList<PeripheralManager> get() {
        return PeripheralManagers;
    }

    // Only compares addresses; stored data is not changed here.
    public void update(PeripheralManager updatedPeripheralManager) {
        String curMACAddress = null;
        for (PeripheralManager item : PeripheralManagers) {
            curMACAddress = item.macAddress.toLowerCase();
            updatedPeripheralManager.macAddress.toLowerCase().equals(
                    curMACAddress
            );
        }
    }

    public int size() {
        return PeripheralManagers.size();
    }

    private static class SingletonHelper {
        /**
         * The holder class is initialized on the first getInstance call, and the JVM runs that
         * initialization once, so every caller gets the same instance.
         */
        private static final PeripheralsManager INSTANCE = new PeripheralsManager();
    }


}
