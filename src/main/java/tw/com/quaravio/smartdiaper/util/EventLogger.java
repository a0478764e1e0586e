/*
 * Records diaper sensor events in the Parse "Events" class and reads them back. The log methods
 * build a record from a sensor's readings and profile, any known location and the current time in
 * madeAt, then queue it with saveEventually. fetchEvents queries one sensor's records by event
 * type codes and a madeAt range, reading the local datastore when offline. It pins the results for
 * later offline queries and broadcasts them in an EventsRetrievedNotification intent. The nested
 * enums supply the stored integer codes for event types and the frequency labels carried in that
 * broadcast.
 */
package tw.com.quaravio.smartdiaper.util;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lorravan.smartdiaper.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;
import tw.com.quaravio.smartdiaper.peripheral.LocationManager;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralManager;

public class EventLogger {

    private static EventLogger instance = null;

    public static EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    /**
     * Same conversion as in the disconnect logger, e.g. "ab:cd:ef" becomes "AB-CD-EF". Stored
     * sensor_uuid values use this form, so queries must format the address the same way.
     */
    public static String formatMac(String mac) {
        return mac.replace(":", "-").toUpperCase();
    }

    public static void fetchEvents(final String uuid, Collection<Integer> eventTypes, EventFrequency frequency, final Date startDate, final Date endDate) {
        // The literal "UNKNOWN" marks a sensor with no known address. The user gets a toast, and
        // no query or broadcast happens.
        if ("UNKNOWN".equals(uuid)) {
            Toast.makeText(DiaperApplication.getInstance(), "No MAC Address found, cannot get data.", Toast.LENGTH_LONG).show();
        } else {
            final EventFrequency freq = frequency;
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Events");

            query.whereEqualTo("sensor_uuid", formatMac(uuid));
            Log.d("EventsManager", "getEvents: startDate: " + startDate);
            Log.d("EventsManager", "getEvents: endDate: " + endDate);

            // Offline, the query sees only objects pinned earlier, such as the results of previous
            // fetches.
            if (!NetworkUtils.isNetworkAvailable()) {
                query.fromLocalDatastore();
            }

            // eventTypes holds EventType codes, the same ints that buildEvent stores. Both madeAt
            // bounds are inclusive.
            query.whereContainedIn("event_type", eventTypes);
            query.whereGreaterThanOrEqualTo("madeAt", startDate);
            query.whereLessThanOrEqualTo("madeAt", endDate);

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> diaperEvents, ParseException e) {
                    // On error nothing is broadcast, so listeners get no reply for that request.
                    if (e == null) {
                        Log.d("EventsManager", "Successfully retrieved events: " + diaperEvents.size());

                        // Pinning keeps these rows in the local datastore so the offline branch
                        // above can find them later.
                        ParseObject.pinAllInBackground(diaperEvents, new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    Toast.makeText(DiaperApplication.getInstance(), "Events failed to save!", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        // Keyed by madeAt, so events with the exact same timestamp collapse and
                        // the last one in the list wins. COUNT is this map's size: five results
                        // with two equal times give COUNT 4.
                        HashMap<Date, Number> evnts = new HashMap<>();
                        // Map each event's time to its type
                        for (ParseObject event : diaperEvents) {
                            evnts.put(event.getDate("madeAt"), event.getInt("event_type"));
                        }
                        // The action is the string form of the enum constant, which receivers must
                        // match.
                        Intent intent = new Intent("" + NotificationType.EventsRetrievedNotification);
                        intent.putExtra("UUID", uuid);
                        // freq was copied into a final local so the anonymous callback can read
                        // it.
                        intent.putExtra("FREQUENCY", freq.getValue());
                        intent.putExtra("COUNT", evnts.size());
                        intent.putExtra("EVENT_DATES", evnts);
                        intent.putExtra("START_DATE", startDate);
                        intent.putExtra("END_DATE", endDate);

                        DiaperApplication.getInstance().sendBroadcast(intent);

                    }
                }

            });


        }
    }

    /**
     * Shorthand for a DIAPER_CHANGE event with no comment.
     */
    public static void logEvent(PeripheralManager sensor) {
        logEventWithComment(sensor, EventType.DIAPER_CHANGE, null);
    }

    public static void logEventOfType(PeripheralManager sensor, EventType eventType) {
        logEventWithComment(sensor, eventType, null);
    }

    public static void logEventWithComment(PeripheralManager sensor, EventType eventType, String comment) {

        ParseObject soilEvent = buildEvent(sensor, eventType, comment);
        // Queued with saveEventually, so events recorded offline upload once the network returns;
        // only a failed save raises a toast.
        soilEvent.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Toast.makeText(DiaperApplication.getInstance(), "Soil event failed to save!" + e.toString(), Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    /**
     * sensor must be non-null. Unlike in the disconnect record, its fields are read without a check.
     */
    private static ParseObject buildEvent(PeripheralManager sensor, EventType eventType, String comment) {
        ParseObject soilEvent = new ParseObject("Events");

        soilEvent.put("sensor_uuid", formatMac(sensor.macAddress));
        soilEvent.put("event_type", eventType.getCode());

        soilEvent.put("humidity", sensor.humidity);
        soilEvent.put("temperature", sensor.temperature);
        soilEvent.put("age_when_sensor_added", sensor.age);
        soilEvent.put("gender", sensor.gender);
        soilEvent.put("addedAt", sensor.addedAt);


        // Each location field is written only when LocationManager has a value, so a record may
        // lack any of the three.
        if (LocationManager.getInstance().getCountry() != null) {
            soilEvent.put("location_country", LocationManager.getInstance().getCountry());
        }
        if (LocationManager.getInstance().getRegion() != null) {
            soilEvent.put("location_region", LocationManager.getInstance().getRegion());
        }
        if (LocationManager.getInstance().getCity() != null) {
            soilEvent.put("location_city", LocationManager.getInstance().getCity());
        }
        soilEvent.put("app_version", "1.0.2 3");
        soilEvent.put("os", "and");

        if (null != comment) {
            soilEvent.put("comment", comment);
        }

        soilEvent.put("patient_name", sensor.name);
        soilEvent.put("battery_voltage", sensor.batteryVoltage);
        // Same "temperature, humidity" string format as the disconnect record.
        soilEvent.put("baseline_thresholds", Float.toString(sensor.sensorState.getAverageTemperature()) + ", " + Float.toString(sensor.sensorState.getAverageHumidity()));
        soilEvent.put("level_settings_version", sensor.sensorState.getSettingsJson());

        // madeAt is the phone's clock when the record is built, not when it is saved, and it is
        // the field fetchEvents filters on.
        Date now = new Date();
        soilEvent.put("madeAt", now);
        Log.d("EventsManager", "createEvent: Created event at: " + soilEvent.get("madeAt"));

        return soilEvent;
    }


    /**
     * Event kinds with the integer codes stored in event_type. Codes must stay unique, because
     * BY_CODE keeps only the last constant put for each code.
     */
    public enum EventType {
        DIAPER_CHANGE(1),
        ALARM(2),
        ALARM_WAS_TOO_EARLY(3),
        ALARM_WAS_TOO_LATE(4),
        USER_RESET_SETTINGS_LEVEL(5),
        SENSOR_DATA(6),
        REBASELINE(7);

        private static final Map<Integer, EventType> BY_CODE = new HashMap<>();

        static {
            for (EventType e : values()) {
                Log.i("EventType ", "static initializer: "
                        + e.code + " = " + e);
                BY_CODE.put(e.code, e);
            }
        }

        int code;

        EventType(int code) {
            this.code = code;
        }

        /**
         * Returns null for a code that no constant has, e.g. 9.
         */
        public static EventType fromCode(int code) {
            EventType eventType = BY_CODE.get(code);
            return (eventType == null) ? null : eventType;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns a localized label from string resources. REBASELINE has no case, so it returns
         * null and callers must handle that.
         */
        public String getDisplayName() {
            String displayName = null;
            switch (this) {
                case ALARM:
                    displayName = DiaperApplication.getInstance().getString(R.string.soil_alarm);
                    break;
                case ALARM_WAS_TOO_EARLY:
                    displayName = DiaperApplication.getInstance().getString(R.string.alarm_too_early);
                    break;
                case ALARM_WAS_TOO_LATE:
                    displayName = DiaperApplication.getInstance().getString(R.string.alarm_too_late);
                    break;
                case DIAPER_CHANGE:
                    displayName = DiaperApplication.getInstance().getString(R.string.diaper_change);
                    break;
                case USER_RESET_SETTINGS_LEVEL:
                    displayName = DiaperApplication.getInstance().getString(R.string.user_reset_settings_level);
                    break;
                case SENSOR_DATA:
                    displayName = DiaperApplication.getInstance().getString(R.string.sensor_data);
                    break;
            }
            return displayName;

        }
    }

    /**
     * Reporting periods passed to fetchEvents and sent back, as their string value, in the
     * FREQUENCY extra.
     */
    public enum EventFrequency {
        Daily("Daily"),
        Weekly("Weekly"),
        Monthly("Monthly");

        private static final Map<String, EventFrequency> BY_VALUE = new HashMap<>();

        static {
            for (EventFrequency e : values()) {
                Log.i("EventFrequencyType ", "static initializer: "
                        + e.value + " = " + e);
                BY_VALUE.put(e.value, e);
            }
        }

        String value;

        EventFrequency(String value) {
            this.value = value;
        }

        /**
         * The lookup is exact and case-sensitive, and any miss, including null, gives Daily:
         * "weekly" returns Daily, not Weekly.
         */
        public static EventFrequency fromValue(String stringValue) {
            EventFrequency eventType = BY_VALUE.get(stringValue);
            return (eventType == null) ? Daily : eventType;
        }

        public String getValue() {
            return value;
        }
    }
}
