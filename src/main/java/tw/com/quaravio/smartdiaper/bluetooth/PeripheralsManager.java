/*
 * Holds the app-wide list of PeripheralManager objects, loaded from PeripheralStorage when
 * getInstance is first called. Adding and removing update both the in-memory list and storage,
 * while lookups search only the list. Addresses are compared ignoring case and names exactly.
 * getPeripherals hands out the live list itself, so changes made through it bypass storage.
 */
package tw.com.quaravio.smartdiaper.bluetooth;

import android.util.Log;

import java.util.ArrayList;

import tw.com.quaravio.smartdiaper.peripheral.PeripheralManager;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralStorage;

public class PeripheralsManager {
    private int selectedIndex = -1;


    private ArrayList<PeripheralManager> peripherals = null;

    /**
     * Holder idiom: the JVM creates the single instance on the first getInstance call, and class
     * initialization makes that creation happen once even across threads.
     */
    private static class InstanceHolder {
        private static final PeripheralsManager instance = new PeripheralsManager();
    }
    private PeripheralsManager() {
        // Every stored peripheral then broadcasts its sensor values, so listeners get a starting
        // state as soon as the manager exists.
        peripherals = PeripheralStorage.loadStoredPeripherals(null);

        for (PeripheralManager p : peripherals) {
            p.broadcastSensorValues();
        }

        Log.d("PeripheralsManager", "PeripheralsManager: stored devices: "+ peripherals.size());
    }

    public static PeripheralsManager getInstance() {
        return InstanceHolder.instance;
    }
    /**
     * Appends to the list, persists the peripheral, and then refreshes its app version info;
     * callers are expected to have ruled out duplicates already.
     */
    private void storePeripheral(PeripheralManager peripheral) {
        peripherals.add(peripheral);
        PeripheralStorage.storePeripheral(peripheral);
        peripheral.sensorState.refreshAppVersionInfo();
    }

    /**
     * Returns the argument in every case. It is stored only if no existing entry's address is
     * "DUMMY" and none equals its address ignoring case; for example, an existing "AA:BB" blocks a
     * new "aa:bb", and the list stays unchanged.
     */
    public PeripheralManager addPeripheral(PeripheralManager peripheral) {
        for (PeripheralManager p : peripherals) {
            String s = p.macAddress;
            if("DUMMY".equals(p.macAddress) || peripheral.macAddress.toLowerCase().equals(p.macAddress.toLowerCase())) {
                checkDuplicate(peripheral);
                return peripheral;
            }
        }
        storePeripheral(peripheral);
        return peripheral;
    }

    public boolean removePeripheral(String peripheralAddress) {
        boolean result = false;
        // Storage is cleared before the list is searched, so the stored entry goes even when no
        // in-memory match exists and the method returns false.
        PeripheralStorage.removePeripheral(peripheralAddress);

        PeripheralManager p = null;
        // The index loop allows remove(i); the break stops at the first match, so only one entry
        // is removed and shifted indices are never revisited.
        for (int i=0; i< peripherals.size(); i++) {
            p = peripherals.get(i);


            if (p.macAddress.toLowerCase().equals(peripheralAddress.toLowerCase())) {

                Log.d("PeripheralsManager", "SDM remove: Found peripheral, removing! ");
                // The peripheral is disconnected and its disconnect notification cancelled before
                // it is dropped, so it leaves no live connection or pending notice behind.
                p.disconnectOnMainThread();
                p.cancelDisconnectNotification();
                peripherals.remove(i);
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first entry whose address matches ignoring case, or null if none does.
     */
    public PeripheralManager getPeripheralByAddress(String selectedBTAddress) {
        PeripheralManager result = null;
        for (PeripheralManager p : peripherals) {
            String s = p.macAddress.toLowerCase();

            if (selectedBTAddress.toLowerCase().equals(s)) {
                result = p;
                break;
            }
        }

        return result;
    }

    /**
     * Also called by the Bluetooth-off receiver; entries stay in the list, so they can reconnect
     * later.
     */
    public void disconnectAll() {

        for (PeripheralManager p : peripherals) {
            p.disconnectOnMainThread();

            p.cancelDisconnectNotification();
        }
    }
    public void checkDuplicate(PeripheralManager peripheral) {
        for (PeripheralManager p : peripherals) {
            String s = p.macAddress.toLowerCase();

            // Matching entries are currently left unchanged
            if (peripheral.macAddress.toLowerCase().equals(s)) {

            }
        }

    }
    public ArrayList<PeripheralManager> getPeripherals() {
        return peripherals;
    }

    public PeripheralManager getPeripheralByName(String btName) {
        for(PeripheralManager p : peripherals) {
            // Case-sensitive match, unlike the address lookups; returns the first hit or null.
            if (p.btName.equals(btName)) {
                return p;
            }
        }
        return null;
    }

    public int getCount() {
        return peripherals.size();
    }


}
