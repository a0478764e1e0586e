/*
 * Builds Parse objects of class disconnect that describe the phone and, when a sensor is given,
 * its last readings and comfort-level settings, then saves them in the background. Callers use the
 * static addEvent methods. The two-argument form records only when the hospital trial flag in
 * SettingsManager is set, while the three-argument form always records. The singleton holds no
 * state, since every member is static. Failed saves are reported to the user with a toast.
 */
package com.lorravan.smartdiaper.util;

import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.Map;

public class DisconnectEventsManager {
    public static final String TAG = "EventsManager";

    private static DisconnectEventsManager mInstance = null;

    /**
     * Lazily creates the one instance, which has no fields, so using it is the same as calling the
     * static methods directly.
     */
    public static DisconnectEventsManager getInstance() {
        if (mInstance == null) {
            mInstance = new DisconnectEventsManager();
        }

        return mInstance;
    }

    /**
     * Turns a colon-separated MAC into the stored form, for example aa:bb:cc:01:02:03 becomes
     * AA-BB-CC-01-02-03; a null mac throws.
     */
    public static String toParseFormat( String mac ) {
        return mac.replace(":", "-").toUpperCase();
    }

    /**
     * Inverse of toParseFormat: AA-BB-CC-01-02-03 gives back aa:bb:cc:01:02:03.
     */
    public static String fromParseFormat( String parseMac ) {
        return parseMac.replace("-", ":").toLowerCase();
    }

    public enum EventFrequencyType
    {
        Daily("Daily"),
        Weekly("Weekly"),
        Monthly("Monthly");

        String value;

//======================================================================================================================
// MARK: Map
//======================================================================================================================

        private static final Map<String, EventFrequencyType> stringToTypeMap = new HashMap<String, EventFrequencyType>();

        // Generate mapping from strings to enums.
        static {
            // Keys are the exact display strings, so lookups are case-sensitive.
            for (EventFrequencyType type : EventFrequencyType.values()) {
                Log.i("EventFrequencyType ", "static initializer: " + type.value + " = " + type);
                stringToTypeMap.put(type.value, type);
            }
        }

        // Constructor.
        EventFrequencyType(String _value)
        {
            this.value = _value;
        }

        // Getter for the string value of this enum.
        public String getValue()
        {
            return this.value;
        }

        // Static method to convert a string to the corresponding enum value, Daily if unknown.
        public static EventFrequencyType fromString(String str)
        {
            EventFrequencyType type = stringToTypeMap.get(str); // null if not mapped
            // Unknown and null strings both fall back here, so weekly in lower case gives Daily.
            if (type == null)
                return EventFrequencyType.Daily;
            return type;
        }
    }

    private static ParseObject createEvent(PeripheralManager peripheral, String eventType, String comment) {
        ParseObject event = new ParseObject("disconnect");

        event.put("os", "and");
        event.put("event_type", eventType);
        event.put("model", Build.MODEL);
        event.put("mfg", Build.MANUFACTURER);
        event.put("brand", Build.BRAND);
        event.put("vender", "com.lorravan.smartdiaper");

        // With a null peripheral the event carries only the device fields, event_type and any
        // comment.
        if( peripheral != null ) {
            event.put("sensor_uuid", toParseFormat(peripheral.macAddress));
            event.put("sensor_uuid", toParseFormat(peripheral.macAddress));
            event.put("humidity", peripheral.lastHumidity);
            event.put("temperature", peripheral.lastTemperature);
            event.put("addedAt", peripheral.addedAt);
            event.put("patient_name", peripheral.storedName);
            event.put("battery_voltage", peripheral.batteryVoltage);

            event.put("level_settings_version", peripheral.diaperComfortLevelManager.levelSettingsToJSON());

            // Joins both baselines with a comma, so baselines of 30.5 and 60.0 become "30.5,
            // 60.0".
            String baseline_thresholds = Float.toString(peripheral.diaperComfortLevelManager.baselineTemperature()) + ", " + Float.toString(peripheral.diaperComfortLevelManager.baselineHumidity());

            event.put("baseline_thresholds", baseline_thresholds);
        }

        if (comment != null) {
            event.put("comment", comment);
        }

        return event;
    }

    public static void addEvent(PeripheralManager peripheral, String eventType, String comment) {
        ParseObject event = createEvent(peripheral, eventType, comment);
        // saveEventually keeps the object queued by the Parse SDK and sends it when a connection
        // is available, so this method returns before the save ends.
        event.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Toast.makeText(DiaperApplication.getInstance(), "disconnect event failed to save!" + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Only recorded in the hospital trial version.
    public static void addEvent(PeripheralManager peripheral, String eventType) {
        SettingsManager sharedSettings = SettingsManager.getInstance();

        if(sharedSettings.IS_HOSPITAL_TRIAL_VERSION) {
            addEvent(peripheral, eventType, null);
        }
    }
}
