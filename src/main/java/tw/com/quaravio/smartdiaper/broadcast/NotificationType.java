/*
 * Names each broadcast the app sends and binds it to its broadcast action string, held in
 * notificationName. After all constants exist, a static block fills a map from each action string
 * to its constant and logs every pairing. The action string usually repeats the constant's name
 * after a shared prefix, but the two firmware constants below carry different text, so code that
 * matches broadcasts must use notificationName and not name(). UNKNOWN uses the plain string
 * "UNKNOWN" as its action.
 */
package tw.com.quaravio.smartdiaper.broadcast;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Types of notification broadcasts sent in the application,
 * each bound to its broadcast action name.
 */
public enum NotificationType {
    //UI
    UISelectedDeviceChangedNotification("com.lorravan.smartdiaper.UISelectedDeviceChangedNotification"),
    UIDeviceAddedNotification("com.lorravan.smartdiaper.UIDeviceAddedNotification"),
    UISetTabNotification("com.lorravan.smartdiaper.UISetTabNotification"),
    UIAlarmTriggerUpdateNotification("com.lorravan.smartdiaper.UIAlarmTriggerUpdateNotification"),
    UIQuitAppNotification("com.lorravan.smartdiaper.UIQuitAppNotification"),

    //service
    BLEServiceChangedStatusNotification("com.lorravan.smartdiaper.BLEServiceChangedStatusNotification"),
    BLEServiceChangedSensorValueNotification("com.lorravan.smartdiaper.BLEServiceChangedSensorValueNotification"),
    BLEServiceChangedBatteryLevelNotification("com.lorravan.smartdiaper.BLEServiceChangedBatteryLevelNotification"),

    /**
     * Here and on the next line, the action text differs from the constant name, so receivers must
     * match this exact string.
     */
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
    UNKNOWN("UNKNOWN");


    String notificationName;

    /**
     * The map cannot be filled here, because enum constructors may not refer to the enum's
     * non-constant static fields; the static block does it instead.
     */
    NotificationType(String notification) {
        notificationName = notification;

    }

    /**
     * Keys are action strings; it is written only during class initialization.
     */
    private static final Map<String, NotificationType> typesByName = new HashMap<String, NotificationType>();

    static {
        // Static members initialize in textual order, so this block runs after every constant and
        // the map exist; if two constants shared a string, the later one would replace the earlier
        // entry.
        for (NotificationType type: NotificationType.values()) {
            Log.i("InAppMessageID ", "static initializer: "+type.notificationName +" = "+type);


            typesByName.put(type.notificationName, type);
        }
    }

}
