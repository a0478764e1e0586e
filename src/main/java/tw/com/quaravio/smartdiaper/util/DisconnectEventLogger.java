package tw.com.quaravio.smartdiaper.util;

import android.os.Build;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralManager;

/**
 * Saves a "disconnect" record with phone and sensor details for each connection event.
 */
public class DisconnectEventLogger {
    private static DisconnectEventLogger instance = null;

    /**
     * Created on the first call; not synchronized.
     */
    public static DisconnectEventLogger getInstance() {
        if (instance == null) {
            instance = new DisconnectEventLogger();
        }
        return instance;
    }

    /**
     * Example: "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC-DD-EE-FF". mac must be non-null.
     */
    public static String formatMac(String mac) {
        return mac.replace(":", "-").toUpperCase();
    }

    /**
     * Saves only when debug is enabled in settings; logDisconnectWithComment saves regardless.
     */
    public static void logDisconnect(PeripheralManager sensor, String eventType) {
        if (SettingsManager.getInstance().debugEnabled) {
            logDisconnectWithComment(sensor, eventType, null);
        }
    }

    public static void logDisconnectWithComment(PeripheralManager sensor, String eventType, String comment) {
        ParseObject disconnectEvent = buildDisconnectEvent(sensor, eventType, comment);
        disconnectEvent.a(new SaveCallback() {
            @Override
            public void a(ParseException e) {
                // A save error shows a long toast with the exception text. Nothing is retried.
                if (e != null) {
                    Toast.makeText(DiaperApplication.getInstance(), "disconnect event failed to save!" + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private static ParseObject buildDisconnectEvent(PeripheralManager sensor, String eventType, String comment) {
        ParseObject disconnectEvent = new ParseObject("disconnect");

        disconnectEvent.a("os", (Object) "and");
        disconnectEvent.a("event_type", (Object) eventType);
        disconnectEvent.a("model", (Object) Build.MODEL);          //model
        disconnectEvent.a("mfg", (Object) Build.MANUFACTURER);
        disconnectEvent.a("brand", (Object) Build.BRAND);

        // With a null sensor, only the platform and phone fields are stored.
        if (null != sensor) {
            disconnectEvent.a("sensor_uuid", (Object) formatMac(sensor.macAddress));
            disconnectEvent.a("sensor_uuid", (Object) formatMac(sensor.macAddress));
            disconnectEvent.a("humidity", sensor.humidity);
            disconnectEvent.a("temperature", sensor.temperature);
            disconnectEvent.a("addedAt", sensor.lastUpdateTime);
            disconnectEvent.a("patient_name", (Object) sensor.name);
            disconnectEvent.a("battery_voltage", sensor.batteryVoltage);
            disconnectEvent.a("level_settings_version", (Object) sensor.sensorState.getLevelSettingsVersion());
            disconnectEvent.a("baseline_thresholds", (Object) (Float.toString(sensor.sensorState.getFirstBaselineThreshold()) + ", " + Float.toString(sensor.sensorState.getSecondBaselineThreshold())));
        }
        // The comment field is left out entirely when comment is null.
        if (null != comment) {
            disconnectEvent.a("comment", (Object) comment);
        }

        return disconnectEvent;
    }
}
