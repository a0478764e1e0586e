/*
 * A lazily created singleton around one private SharedPreferences file: the constructor opens it
 * and, when RunBefore is unset, writes defaults and then sets RunBefore. Setters write through one
 * shared editor, commit synchronously, then broadcast an intent with the key string and a
 * value-type code so listeners can re-read the value. Getters read the preferences directly and
 * return false or 0 for missing keys.
 */
package tw.com.quaravio.smartdiaper.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;

public class SettingsManager {
    public static boolean debugEnabled = false;

    /**
     * toString returns the stored preference key, which can differ from the constant name, as with
     * TimeBetweenReminders, so changing a string here orphans data already saved under the old
     * key.
     */
    public static enum SettingKey {
        DemoMode ("DemoMode"),
        DebugAlgorithm ("DebugAlgorithm"),
        WetDiaperSoundAndVibrate("WetDiaperSoundAndVibrate"),
        LostConnectionSoundAndVibrate("LostConnectionSoundAndVibrate"),
        SensorDataRate("SensorDataRate"),
        TimeBetweenReminders("Notifications_TimeBetweenReminders"),
        ScreenshotMode("Debug_ScreenshotMode"),
        TemperatureUnitType("TemperatureUnitType"),
        SensorDataPollingFrequency ("SensorDataPollingFrequency"),
        RunBefore("RunBefore"),
        UNKNOWN ("UNKNOWN");

        private final String key;
        private SettingKey(String group) { this.key = group; }
        public String toString() { return key; }
    };

    /**
     * broadcastChange sends getCode(), not the ordinal, in the TYPE extra, so receivers rely on
     * these numbers staying fixed.
     */
    public static enum ValueType {
        UNKNOWN(0), String(1), Boolean (2), Int (3);
        private final int code;
        ValueType(int code) { this.code = code; }
        public int getCode() { return this.code; }
    };

    public boolean loaded = false;

    private static SettingsManager instance = null;

    private Context context;
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null ;

    /**
     * The first call builds the instance, and its constructor needs DiaperApplication to be
     * available already.
     */
    public static SettingsManager getInstance() {
        if (instance == null) {
            // call the private constructor
            instance = new SettingsManager();
        }

        return instance;
    }

    private SettingsManager() {
        this.context = DiaperApplication.getInstance().getAppContext();
        prefs = context.getSharedPreferences(
            "com.tw.bigdata.smartdiaper.settings", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // A missing RunBefore reads as false on a fresh install. RunBefore is written last, so if
        // construction stops partway, the defaults are written again next time. Each default also
        // sends a change broadcast.
        if (!getBooleanSetting(SettingKey.RunBefore)) {

            setBooleanSetting(SettingKey.DemoMode, false);
            setBooleanSetting(SettingKey.LostConnectionSoundAndVibrate, true);
            setBooleanSetting(SettingKey.WetDiaperSoundAndVibrate, true);

            // Sensor data rate
            setIntSetting(SettingKey.SensorDataRate, 5);
            setIntSetting(SettingKey.TimeBetweenReminders, 5);

            Locale locale = DiaperApplication.getInstance().getResources().getConfiguration().locale;
            Log.d("SettingsManager", "SettingsManager: current locale = " + locale.getCountry());

            // A country code of "US" stores 1; every other code, including an empty one, stores 0.
            if (locale.getCountry().equals("US")) {
                setIntSetting(SettingKey.TemperatureUnitType, 1);
            } else {
                setIntSetting(SettingKey.TemperatureUnitType, 0 );
            }

            setBooleanSetting(SettingKey.DebugAlgorithm, false);

            setBooleanSetting(SettingKey.RunBefore, true);
        }
    }

    private void broadcastChange(SettingKey key, ValueType type) {
        Intent intent = new Intent(String.valueOf(NotificationType.SettingChangedNotification));
        intent.putExtra("ID", key.toString() );
        intent.putExtra("TYPE", type.getCode() );
        DiaperApplication.getInstance().sendBroadcast(intent);
    }

    public Boolean getBooleanSetting(SettingKey key) {
        return prefs.getBoolean(String.valueOf(key), false);
    }

    public void setBooleanSetting(SettingKey key, Boolean value) {
        editor.putBoolean(key.toString(), value);
        // commit writes synchronously, so the value is already stored when the broadcast goes out
        // and receivers read the new value.
        editor.commit();
        broadcastChange(key, ValueType.Boolean);

        Log.d("SettingsManager", "setBooleanProperty: " + key.toString() + " " + value);

        this.getBooleanSetting(key);
    }

    public void setIntSetting(SettingKey key, Integer value) {
        editor.putInt(key.toString(), value);
        editor.commit();
        broadcastChange(key, ValueType.Int);
    }

    public Integer getIntSetting( SettingKey key) {
        // String.valueOf(key) calls toString, so this reads the same key that setIntSetting wrote;
        // a missing key gives 0.
        return prefs.getInt(String.valueOf(key), 0);
    }
}
