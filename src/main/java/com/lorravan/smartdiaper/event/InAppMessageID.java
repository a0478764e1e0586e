/*
 * Defines the string names of messages passed around inside the app, and maps a received string
 * back to its constant. Each constant holds its string in value. A static block fills a shared map
 * from those strings once, when the class loads. fromString then looks names up in that map and
 * returns UNKNOWN for any string it does not find.
 */
package com.lorravan.smartdiaper.event;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Lookup keys are the value strings, not the constant names, so callers must pass the exact string
 * stored with each constant.
 */
public enum InAppMessageID {

    UISelectedDeviceChangedNotification("com.lorravan.smartdiaper.UISelectedDeviceChangedNotification"),
    UIDeviceAddedNotification("com.lorravan.smartdiaper.UIDeviceAddedNotification"),

    UISetTabNotification("com.lorravan.smartdiaper.UISetTabNotification"),

    UIAlarmTriggerUpdateNotification("com.lorravan.smartdiaper.UIAlarmTriggerUpdateNotification"),

    UIQuitAppNotification("com.lorravan.smartdiaper.UIQuitAppNotification"),

    BLEServiceChangedStatusNotification("com.lorravan.smartdiaper.BLEServiceChangedStatusNotification"),
    BLEServiceChangedSensorValueNotification("com.lorravan.smartdiaper.BLEServiceChangedSensorValueNotification"),
    BLEServiceChangedBatteryLevelNotification("com.lorravan.smartdiaper.BLEServiceChangedBatteryLevelNotification"),
    BLEServiceChangedFirmwareUpdateNotification("com.lorravan.smartdiaper.BLEServiceChangedDFUStatusNotifcation"),
    BLEServiceChangedFirmwareInfoNotification("com.lorravan.smartdiaper.BLEServiceChangedFirmwareInfoNotifcation"),
    BLEConnectToPeripheralNotification("com.lorravan.smartdiaper.BLEConnectToPeripheralNotification"),

    PeripheralAddNotification("com.lorravan.smartdiaper.PeripheralAddNotification"),
    PeripheralRemoveNotification("com.lorravan.smartdiaper.PeripheralRemoveNotification"),
    PeripheralsRetrievedNotification("com.lorravan.smartdiaper.PeripheralsRetrievedNotification"),
    PeripheralsDataChangeNotification("com.lorravan.smartdiaper.PeripheralsDataChangeNotification"),
    PeripheralsResetThresholdNotification("com.lorravan.smartdiaper.PeripheralsResetThresholdNotification"),
    PeripheralsFirmwareUpdateNotification("com.lorravan.smartdiaper.PeripheralsFirmwareUpdateNotification"),
    EventsRetrievedNotification("com.lorravan.smartdiaper.EventsRetrievedNotification"),

    NotificationOccurredNotification("com.lorravan.smartdiaper.NotificationOccurredNotification"),
    DisplayAlertNotification("com.lorravan.smartdiaper.DisplayAlertNotification"),
    DiaperChangeNotification("com.lorravan.smartdiaper.DiaperChangeNotification"),
    AlertTooEarlyNotification("com.lorravan.smartdiaper.AlertTooEarlyNotification"),
    AlertTooLateNotification("com.lorravan.smartdiaper.AlertTooLateNotification"),

    LocationUpdatedNotification("com.lorravan.smartdiaper.LocationUpdatedNotification"),

    SettingChangedNotification("com.lorravan.smartdiaper.SettingChangedNotification"),

    CheckForFirmwareStatusNotification("com.lorravan.smartdiaper.CheckForFirmwareStatusNotification"),

    DisplayDebugStatsRequestNotification("com.lorravan.smartdiaper.DisplayDebugStatsRequestNotification"),
    DisplayDebugStatsResponseNotification("com.lorravan.smartdiaper.DisplayDebugStatsResponseNotification"),

    /**
     * UNKNOWN is the fallback from fromString, and it is also registered under its own string, so
     * fromString("UNKNOWN") returns it too.
     */
    UNKNOWN("UNKNOWN");


    /**
     * Enum constants are built before this field is set, so the constructor cannot use this map,
     * and the static block below fills it instead.
     */
    private static final Map<String, InAppMessageID> stringToTypeMap = new HashMap<>();
    String value;


    InAppMessageID(String val) {
        value = val;
    }

    static {
        // If two constants shared a string, put would keep only the later one; every string here
        // is distinct, so each constant is reachable.
        for (InAppMessageID nti : InAppMessageID.values()) {
            Log.i("InAppMessageID ", "static initializer: " + nti.value + " = " + nti);
            stringToTypeMap.put(nti.value, nti);
        }
    }

    public static InAppMessageID fromString(String val) {
        // HashMap.get returns null both for an absent key and for a null argument, so both cases
        // fall through to UNKNOWN.
        InAppMessageID rval = stringToTypeMap.get(val);
        if (null == rval) {
           return InAppMessageID.UNKNOWN;
        } else {
            return rval;
        }
    }
};
