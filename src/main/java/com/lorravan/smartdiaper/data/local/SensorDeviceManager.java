/*
 * Keeps one in-memory list of Sensor objects for the app, matched by UUID regardless of case, plus
 * a remembered index of the current sensor. Incoming data goes through setBySensorID, which tries
 * updateBySensorID and falls back to add. update copies a sensor's fields into each stored entry
 * with the same UUID. add and remove also log every stored sensor and every peripheral known to
 * PeripheralsManager.
 */
package com.lorravan.smartdiaper.data.local;

import android.util.Log;

import com.lorravan.smartdiaper.bt.PeripheralsManager;
import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.lorravan.smartdiaper.data.local.model.Sensor;

import java.util.ArrayList;
import java.util.Iterator;

public class SensorDeviceManager
{
    /**
     * Starts at -1, meaning none chosen; getCurrentSensor repairs it lazily.
     */
    private int currentIndex = -1;

    private ArrayList<Sensor> sensors;

    private SensorDeviceManager()
    {
        sensors = new ArrayList<>();
    }

    public static SensorDeviceManager getInstance()
    {
        return SingletonHelper.INSTANCE;
    }

    private static class SingletonHelper
    {
        private static final SensorDeviceManager INSTANCE = new SensorDeviceManager();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex)
    {
        this.currentIndex = currentIndex;
    }

    /**
     * Clamps a stale index before reading: with 3 sensors and index 5 (or -1) it resets to 0 and
     * returns the first sensor. With no sensors it returns null and leaves the index unchanged.
     */
    public Sensor getCurrentSensor()
    {
        if (sensors.size() > 0) {
            if (currentIndex >= sensors.size() || currentIndex < 0) {
                setCurrentIndex(0);
            }
        }
        return (sensors.size() > 0) ? sensors.get(currentIndex) : null;
    }

    public void add(Sensor sensor)
    {
        sensors.add(sensor);


        for (Sensor sensor1 : sensors) {
            Log.d("SDM add", "Sensor " + sensor1.getUUID());
        }
        for (PeripheralManager pm : PeripheralsManager.getInstance().get()) {
            Log.d("SDM add", "Peripheral " + pm.macAddress);
        }
    }

    /**
     * Returns the argument whether it was merged into an existing entry or appended.
     */
    public Sensor setBySensorID(Sensor sensor) {
        Sensor returnSensor = updateBySensorID(sensor);
        if (returnSensor == null) {
            add(sensor);
        }
        return sensor;
    }

    //return null means we need to add the sensor
    public Sensor updateBySensorID(Sensor sensor) {
        // The first entry in list order that is either a DUMMY placeholder or a UUID match wins,
        // so a DUMMY earlier in the list is replaced even if the same UUID appears later.
        for (Sensor s : sensors) {

            String sensorUUID = s.getUUID();
            // An entry whose UUID is "DUMMY" is a placeholder: the incoming sensor takes its place.
            if ("DUMMY".equals(sensorUUID)
                    || sensor.getUUID().toLowerCase().equals(sensorUUID.toLowerCase())) {
                // After the swap, update finds the new sensor itself in that slot, so its fields
                // stay as given; a plain match instead gets the argument's fields copied in.
                if ("DUMMY".equals(sensorUUID)) sensors.set(sensors.indexOf(s), sensor);
                update(sensor);
                return sensor;  //found and updated
            }
        }
        return null; //not found
    }

    public void remove(String UUID)
    {
        // Iterator.remove lets matches be dropped during the walk without a
        // ConcurrentModificationException, and every entry with the UUID is removed, not just the
        // first.
        Iterator<Sensor> iterator = sensors.iterator();
        while(iterator.hasNext())
        {
            String uuid = iterator.next().getUUID().toUpperCase();
            if(UUID.toUpperCase().equals(uuid))
                iterator.remove();
        }

        for (Sensor sensor : sensors) {
            Log.d("SDPA remove", "Sensor " + sensor.getUUID());
        }
        for (PeripheralManager pm : PeripheralsManager.getInstance().get()) {
            Log.d("SDPA remove", "Peripheral " + pm.macAddress );
        }
    }

    /**
     * Returns the first entry whose UUID matches ignoring case, or null.
     */
    public Sensor getItem(String UUID)
    {
        for(Sensor s : sensors)
        {
            String uuid = s.getUUID().toLowerCase();
            if(UUID.toLowerCase().equals(uuid))
                return s;
        }
        return null;
    }

    /**
     * Hands out the live list, so callers' changes alter this manager's state.
     */
    public ArrayList<Sensor> get()
    {
        return sensors;
    }

    public void update(Sensor sensorUpdate)
    {
        for(Sensor s : sensors)
        {
            //If UUID matches, it's the one we're interested into
            String uuid = s.getUUID().toLowerCase();
            // Applies to every stored entry with the matching UUID, not only the first.
            if(sensorUpdate.getUUID().toLowerCase().equals(uuid))
            {
                // Age, humidity and temperature are copied only when positive, so an update
                // carrying 0 keeps the stored value; the fields further down are copied as given.
                if(sensorUpdate.getAge() > 0)
                    s.setAge(sensorUpdate.getAge());

                s.setOriginalAge(sensorUpdate.getOriginalAge());
                // Only "M" or "F" replace the stored gender and any other string is ignored; a
                // null gender throws from the String switch.
                switch (sensorUpdate.getGender()) {
                    case "M":
                    case "F":
                        s.setGender(sensorUpdate.getGender());
                }

                if(sensorUpdate.getHumidity() > 0)
                    s.setHumidity(sensorUpdate.getHumidity());

                if(sensorUpdate.getTemperature() > 0)
                    s.setTemperature(sensorUpdate.getTemperature());

                s.setConnectionState(sensorUpdate.getConnectionState());
                s.setStatus(sensorUpdate.getStatus());
                s.setBattery(sensorUpdate.getBattery());
                s.setName(sensorUpdate.getName());
                s.setThresholdReached(sensorUpdate.isThresholdReached());
                s.setRebaselineCount(sensorUpdate.getRebaselineCount());
            }
        }
    }

    public int size()
    {
        return sensors.size();
    }
}
