/*
 * Builds a Parse object of class "disconnect" that describes the phone and, when a sensor is
 * given, its latest readings and settings, then saves it with saveEventually. logDisconnect does
 * this only when debug logging is enabled in settings. logDisconnectWithComment always does it and
 * adds the optional comment. A failed save is reported with a long toast.
 */
package tw.com.quaravio.smartdiaper.util;

import android.os.Build;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralManager;

public class DisconnectEventLogger {
    private static DisconnectEventLogger instance = null;

    public static DisconnectEventLogger getInstance() {
        if (instance == null) {
            instance = new DisconnectEventLogger();
        }
        return instance;
    }

    /**
     * Turns a colon-separated MAC into upper-case dash form, e.g. "ab:cd:ef" becomes "AB-CD-EF"; a
     * null mac throws NullPointerException.
     */
    public static String formatMac(String mac) {
        return mac.replace(":", "-").toUpperCase();
    }

    public static void logDisconnect(PeripheralManager sensor, String eventType) {
        if (SettingsManager.getInstance().debugEnabled) {
            logDisconnectWithComment(sensor, eventType, null);
        }
    }

    public static void logDisconnectWithComment(PeripheralManager sensor, String eventType, String comment) {
        ParseObject disconnectEvent = buildDisconnectEvent(sensor, eventType, comment);
        // saveEventually queues the object on the device and retries once the network returns, so
        // this callback may run long after the method has returned.
        disconnectEvent.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Toast.makeText(DiaperApplication.getInstance(), "disconnect event failed to save!" + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private static ParseObject buildDisconnectEvent(PeripheralManager sensor, String eventType, String comment) {
        ParseObject disconnectEvent = new ParseObject("disconnect");

        disconnectEvent.put("os", "and");
        disconnectEvent.put("event_type", eventType);
        disconnectEvent.put("model", Build.MODEL);          //model
        disconnectEvent.put("mfg", Build.MANUFACTURER);
        disconnectEvent.put("brand", Build.BRAND);

        // The sensor may be null; the record then carries only the OS and phone fields plus any
        // comment.
        if (null != sensor) {
            disconnectEvent.put("sensor_uuid", formatMac(sensor.macAddress));
            disconnectEvent.put("sensor_uuid", formatMac(sensor.macAddress));
            disconnectEvent.put("humidity", sensor.humidity);
            disconnectEvent.put("temperature", sensor.temperature);
            disconnectEvent.put("addedAt", sensor.addedAt);
            disconnectEvent.put("patient_name", sensor.name);
            disconnectEvent.put("battery_voltage", sensor.batteryVoltage);
            disconnectEvent.put("level_settings_version", sensor.sensorState.getSettingsJson());
            // Stored as one string joined by ", ": averages of 36.5 and 40.0 give "36.5, 40.0".
            disconnectEvent.put("baseline_thresholds", Float.toString(sensor.sensorState.getAverageTemperature()) + ", " + Float.toString(sensor.sensorState.getAverageHumidity()));
        }
        if (null != comment) {
            disconnectEvent.put("comment", comment);
        }

        return disconnectEvent;
    }
}
