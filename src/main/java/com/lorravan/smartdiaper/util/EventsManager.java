/*
 * Records sensor events to the Parse class Events and reads them back for one sensor over a date
 * range, announcing results through app broadcasts. addEvent builds an object from a
 * PeripheralManager's latest readings, its profile, the current location and its comfort-level
 * settings. It stamps the object with the device time in madeAt and queues it for saving.
 * getEvents queries by sensor, event type codes and madeAt range, using the local datastore when
 * there is no network. It pins what it finds so later offline queries can see it, then broadcasts
 * an EventsRetrievedNotification intent. The singleton carries no state because all members are
 * static.
 */
package com.lorravan.smartdiaper.util;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.data.local.model.LocationManager;
import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.lorravan.smartdiaper.event.InAppMessageID;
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

public class EventsManager {
    public static final String TAG = "EventsManager";

    private static EventsManager mInstance = null;

    public static EventsManager getInstance() {
        if (mInstance == null) {
            mInstance = new EventsManager();
        }

        return mInstance;
    }

    /**
     * Colons become dashes and letters are upper-cased, which is the form sensor_uuid is both
     * stored and queried in.
     */
    public static String toParseFormat( String mac ) {
        return mac.replace(":", "-").toUpperCase();
    }

    public static String fromParseFormat( String parseMac ) {
        return parseMac.replace("-", ":").toLowerCase();
    }

    public enum EventType
    {
        /**
         * These numbers are what is stored in event_type and what getEvents filters on, so
         * changing one stops it matching events already saved with the old number.
         */
        DIAPER_CHANGE(1),
        ALARM(2),
        ALARM_WAS_TOO_EARLY(3),
        ALARM_WAS_TOO_LATE(4),
        USER_RESET_SETTINGS_LEVEL(5),
        SENSOR_DATA(6),
        REBASELINE(7);

        int value;

//======================================================================================================================
// MARK: Int <-> Enum Mapping
//======================================================================================================================

        private static final Map<Integer, EventsManager.EventType> intToTypeMap = new HashMap<Integer, EventsManager.EventType>();

        // Generate mapping from ints to enums.
        static {
            // Each code is distinct, so no map entry is overwritten.
            for (EventsManager.EventType type : EventsManager.EventType.values()) {
                Log.i("EventType ", "static initializer: " + type.value + " = " + type);
                intToTypeMap.put(type.value, type);
            }
        }

        // Constructor.
        EventType(int val)
        {
            value = val;
        }

        // Getter for the int value of this enum.
        public int getValue()
        {
            return this.value;
        }

        // Static method to convert an int to the corresponding enum value, null if unknown.
        public static EventsManager.EventType fromInt(int i)
        {
            // An unmapped code such as 0 or 8 yields null, so callers must check the result before
            // use.
            EventsManager.EventType type = intToTypeMap.get(Integer.valueOf(i)); // null if not mapped

            if (type == null) {
                return null;
            }
            else {
                return type;
            }
        }

        /**
         * Returns a localized title from the application's string resources; REBASELINE has no
         * case and gets null.
         */
        public String getTitle() {
            switch (this) {
                case DIAPER_CHANGE: return DiaperApplication.getInstance().getString(R.string.soilage_events_detected);
                case ALARM: return DiaperApplication.getInstance().getString(R.string.soil_alarm);
                case ALARM_WAS_TOO_EARLY: return DiaperApplication.getInstance().getString(R.string.alarm_too_early);
                case ALARM_WAS_TOO_LATE: return DiaperApplication.getInstance().getString(R.string.alarm_too_late);
                case USER_RESET_SETTINGS_LEVEL: return DiaperApplication.getInstance().getString(R.string.user_reset_settings_level);
                case SENSOR_DATA: return DiaperApplication.getInstance().getString(R.string.sensor_data);
            }

            return null;
        }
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

        private static final Map<String, EventsManager.EventFrequencyType> stringToTypeMap = new HashMap<String, EventsManager.EventFrequencyType>();

        // Generate mapping from strings to enums.
        static {
            // Keyed by the exact strings Daily, Weekly and Monthly.
            for (EventsManager.EventFrequencyType type : EventsManager.EventFrequencyType.values()) {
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
        public static EventsManager.EventFrequencyType fromString(String str)
        {
            EventsManager.EventFrequencyType type = stringToTypeMap.get(str); // null if not mapped
            // Unknown or null input gives Daily.
            if (type == null)
                return EventsManager.EventFrequencyType.Daily;
            return type;
        }
    }

    /**
     * peripheral and its diaperComfortLevelManager must be non-null, as both are dereferenced
     * without checks.
     */
    private static ParseObject createEvent(PeripheralManager peripheral, EventType type, String comment) {
        ParseObject event = new ParseObject("Events");

        event.put("sensor_uuid", toParseFormat(peripheral.macAddress));
        event.put("event_type", type.value);
        event.put("humidity", peripheral.lastHumidity);
        event.put("temperature", peripheral.lastTemperature);
        event.put("age_when_sensor_added", peripheral.ageInMonths);
        event.put("gender", peripheral.gender);
        event.put("addedAt", peripheral.addedAt);
        event.put("vender", "com.lorravan.smartdiaper");

        // Each location part is added only when it is known, so saved events may lack any of these
        // three keys.
        if (LocationManager.sharedInstance().getCurrentLocation_Country() != null) {
            event.put("location_country", LocationManager.sharedInstance().getCurrentLocation_Country());
        }

        if (LocationManager.sharedInstance().getCurrentLocation_Region() != null) {
            event.put("location_region", LocationManager.sharedInstance().getCurrentLocation_Region());
        }

        if (LocationManager.sharedInstance().getCurrentLocation_City() != null) {
            event.put("location_city", LocationManager.sharedInstance().getCurrentLocation_City());
        }

        event.put("app_version", "1.2.3 14");
        event.put("os", "and");

        if (comment != null) {
            event.put("comment", comment);
        }

        event.put("patient_name", peripheral.storedName);
        event.put("battery_voltage", peripheral.batteryVoltage);

        String baseline_thresholds = Float.toString(peripheral.diaperComfortLevelManager.baselineTemperature()) + ", " + Float.toString(peripheral.diaperComfortLevelManager.baselineHumidity());

        event.put("baseline_thresholds", baseline_thresholds);

        event.put("level_settings_version", peripheral.diaperComfortLevelManager.levelSettingsToJSON());

        // madeAt is the device clock at creation, not the save time, and getEvents ranges are
        // matched against this value, so an event whose save is delayed still falls on the day it
        // was recorded.
        Date madeAt = new Date();
        event.put("madeAt", madeAt);

        Log.d(TAG, "createEvent: Created event at: " + event.get("madeAt"));

        return event;
    }

    /**
     * Returns at once; the Parse SDK queues the save and sends it when a connection is available,
     * and a failure shows a toast with the exception text.
     */
    public static void addEvent(PeripheralManager peripheral, EventType type, String comment) {
        ParseObject event = createEvent(peripheral, type, comment);

        event.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Toast.makeText(DiaperApplication.getInstance(), "Soil event failed to save!" + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Saves the event with no comment key.
     */
    public static void addEvent(PeripheralManager peripheral, EventType type) {
        addEvent(peripheral, type, null);
    }

    public static void getEvents(final String mac, Collection<Integer> types, EventsManager.EventFrequencyType frequency, Date startDate, Date endDate) {
        // A mac equal to the literal UNKNOWN stops here with only a toast, and no broadcast is
        // sent.
        if ("UNKNOWN".equals(mac)) {
            Toast.makeText(DiaperApplication.getInstance(), "No MAC Address found, cannot get data.", Toast.LENGTH_LONG).show();
        }
        else {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Events");
            query.whereEqualTo("sensor_uuid", toParseFormat(mac));

            Log.d(TAG, "getEvents: startDate: " + startDate);
            Log.d(TAG, "getEvents: endDate: " + endDate);

            // Offline, fall back to events pinned earlier.
            if (!InternetReachability.isInternetConnectionAvailable()) {
                query.fromLocalDatastore();
            }

            // types holds the integer codes from EventType.getValue.
            query.whereContainedIn("event_type", types);

            // Both bounds are inclusive, so an event stamped exactly at startDate or endDate is
            // included.
            query.whereGreaterThanOrEqualTo("madeAt", startDate);
            query.whereLessThanOrEqualTo("madeAt", endDate);

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> events, ParseException e) {
                    // When the query fails nothing more is broadcast, so receivers get only the
                    // empty result sent below.
                    if (e == null) {
                        Log.d(TAG, "Successfully retrieved events: " + events.size());

                        // Pinning copies the fetched events into the local datastore, which the
                        // offline branch above queries.
                        ParseObject.pinAllInBackground(events, new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    Toast.makeText(DiaperApplication.getInstance(), "Events failed to save!", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        // Keyed by madeAt, so events sharing a timestamp collapse to the last one
                        // read; with three events where two share a time, COUNT is 2.
                        Map<Date, Integer> dates = new HashMap<>();
                        for (ParseObject event : events) {
                            dates.put(event.getDate("madeAt"), event.getInt("event_type"));
                        }

                        Intent eventsRetrievedIntent = new Intent(String.valueOf(InAppMessageID.EventsRetrievedNotification));
                        eventsRetrievedIntent.putExtra("UUID", mac);
                        eventsRetrievedIntent.putExtra("FREQUENCY", frequency.getValue());
                        eventsRetrievedIntent.putExtra("COUNT", dates.size());
                        // The cast picks the putExtra overload that takes a Serializable, because
                        // HashMap is Serializable while Map is not.
                        eventsRetrievedIntent.putExtra("EVENT_DATES", (HashMap<Date, Integer>)dates);
                        eventsRetrievedIntent.putExtra("START_DATE", startDate);
                        eventsRetrievedIntent.putExtra("END_DATE", endDate);
                        // This action string is shared with the empty broadcast below, so
                        // receivers match results by the UUID, FREQUENCY and date range extras.
                        DiaperApplication.getInstance().sendBroadcast(eventsRetrievedIntent);
                    }
                }
            });

            // Broadcast an empty result right away, before the query completes.
            Intent eventsRetrievedIntent = new Intent(String.valueOf(InAppMessageID.EventsRetrievedNotification));
            // For a single request, receivers may get this empty result and also the filled one
            // from the callback.
            eventsRetrievedIntent.putExtra("UUID", mac);
            eventsRetrievedIntent.putExtra("FREQUENCY", frequency.getValue());
            eventsRetrievedIntent.putExtra("COUNT", 0);
            eventsRetrievedIntent.putExtra("EVENT_DATES", new HashMap<Date, Integer>());
            eventsRetrievedIntent.putExtra("START_DATE", startDate);
            eventsRetrievedIntent.putExtra("END_DATE", endDate);
            DiaperApplication.getInstance().sendBroadcast(eventsRetrievedIntent);
        }
    }

    /**
     * Shortcut that records a DIAPER_CHANGE event without a comment.
     */
    public static void addDiaperChangedEvent(PeripheralManager peripheral) {
        addEvent(peripheral, EventsManager.EventType.DIAPER_CHANGE);
    }
}
