/*
 * Keeps the in-memory list of known sensors and the index of the selected one, shared through one
 * lazily created instance. Sensors are matched by UUID, ignoring case. addOrUpdate merges into a
 * matching or placeholder entry through updateIfExists and updateSensor, or appends when none
 * matches. getCurrentSensor fixes an out-of-range selection before reading. addSensor and
 * removeSensor also log the current sensors and the peripherals that PeripheralsManager holds.
 */
package tw.com.quaravio.smartdiaper.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import tw.com.quaravio.smartdiaper.bluetooth.PeripheralsManager;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralData;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralManager;

public class ProfileStore {

    private static class Holder {
        private static final ProfileStore INSTANCE = new ProfileStore();
    }
    public static ProfileStore getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * -1 means nothing is selected; getCurrentSensor resets it to 0 when it is out of range and
     * the list is not empty.
     */
    private int selectedIndex = -1;
    /**
     * getSensors returns this list itself, so callers share it and can change it; no access to it
     * is synchronized.
     */
    private ArrayList<PeripheralData> sensors = new ArrayList<>();

    private ProfileStore() {

    }

    public void setSelectedIndex(int index) {
        // The index is not range-checked here; getCurrentSensor corrects it on read.
        selectedIndex = index;
    }

    public void removeSensor(String id) {
        // Iterator.remove lets entries be deleted during the loop without
        // ConcurrentModificationException; every entry whose UUID matches when uppercased is
        // removed.
        for (Iterator<PeripheralData> iter = sensors.iterator(); iter.hasNext(); ) {
            PeripheralData pd = iter.next();
            String sd = pd.getUuid().toUpperCase();
            if (id.toUpperCase().equals(sd)) {
                iter.remove();
            }
        }
        for (PeripheralData pd : sensors) {
            Log.d("SDPA remove", "Sensor " + pd.getUuid());
        }

        PeripheralsManager pm = PeripheralsManager.getInstance();
        for (PeripheralManager sd : pm.getPeripherals()) {
            Log.d("SDPA remove", "Peripheral " + sd.macAddress);
        }
    }

    public void addSensor(PeripheralData pd) {
        // Appends with no duplicate check; addOrUpdate is the path that avoids two entries with
        // one UUID.
        sensors.add(pd);

        for (PeripheralData sd : sensors) {
            Log.d("SDM add", "Sensor " + sd.getUuid());
        }

        PeripheralsManager pm = PeripheralsManager.getInstance();

        for (PeripheralManager sd : pm.getPeripherals()) {
            Log.d("SDM add", "Peripheral " + sd.macAddress);
        }
    }


    public int getSelectedIndex() {
        return selectedIndex;
    }

    public PeripheralData getSensorByUuid(String uuid) {
        for (PeripheralData pd : sensors) {
            String sd = pd.getUuid().toLowerCase();
            // Returns the first entry that matches ignoring case, or null when none does.
            if (uuid.toLowerCase().equals(sd)) {
                return pd;
            }
        }

        return null;
    }

    public PeripheralData addOrUpdate(PeripheralData pd) {
        PeripheralData result = updateIfExists(pd);
        // A null result means no matching or placeholder entry, so pd is appended. Either way pd
        // itself is returned, not the stored entry.
        if (result == null) {
            addSensor(pd);
        }
        return pd;
    }


    public PeripheralData getCurrentSensor() {
        // Clean up potential removals first
        if ((sensors.size() > 0) && ((selectedIndex >= sensors.size() || selectedIndex < 0))) {
            selectedIndex = 0;
        }
        return (sensors.size() > 0) ? sensors.get(selectedIndex) : null;
    }

    public PeripheralData updateIfExists(PeripheralData pd) {
        PeripheralData result = null;
        for (PeripheralData psensor : sensors) {
            String cur = psensor.getUuid();
            // A stored entry with UUID "DUMMY" is a placeholder: pd takes its place.
            if ("DUMMY".equals(psensor.getUuid()) || pd.getUuid().toLowerCase().equals(psensor.getUuid().toLowerCase())) {
                // The placeholder is replaced by pd in place, so updateSensor then finds pd
                // itself. Only the first match is handled because the method returns at once.
                if ("DUMMY".equals(psensor.getUuid())) sensors.set(sensors.indexOf(psensor), pd);
                updateSensor(pd);
                return pd;
            }
        }
        return result;
    }

    public ArrayList<PeripheralData> getSensors() {
        return sensors;
    }

    public void updateSensor(PeripheralData updatedSensor) {
        for (PeripheralData psensor : sensors) {
            String cur = psensor.getUuid().toLowerCase();
            if (updatedSensor.getUuid().toLowerCase().equals(cur)) {
                // Age, humidity and temperature are copied only when positive, so a 0 keeps the
                // stored value. Sex is copied only for "M" or "F". The remaining fields below are
                // always overwritten.
                if (updatedSensor.getAge() > 0) {
                    psensor.setAge(updatedSensor.getAge());
                }
                psensor.setOriginalAge(updatedSensor.getOriginalAge());
                switch (updatedSensor.getSex()) {
                    case "M":
                    case "F":
                        psensor.setSex(updatedSensor.getSex());
                        break;
                    default:
                            break;
                }
                if (updatedSensor.getHumidity() > 0) {
                    psensor.setHumidity(updatedSensor.getHumidity());
                }
                if (updatedSensor.getTemperature() > 0) {
                    psensor.setTemperature(updatedSensor.getTemperature());
                }
                psensor.setState(updatedSensor.getState());
                psensor.setLevel(updatedSensor.getLevel());
                psensor.setBattery(updatedSensor.getBattery());
                psensor.setName(updatedSensor.getName());
                psensor.setThresholdReached(updatedSensor.isThresholdReached());
                psensor.setRebaselineCount(updatedSensor.getRebaselineCount());
            }
        }
    }

    public int getCount() {
        return sensors.size();
    }

}
