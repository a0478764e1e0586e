/*
 * Keeps app settings in one private SharedPreferences file behind a lazily created singleton,
 * keyed by the Settings enum's string keys. Each setter commits its value at once and then
 * broadcasts SettingChangedNotification with the key and a numeric value type, so listeners can
 * reread it. Getters return false, 0 or null for keys never written. The constructor writes
 * first-run defaults and marks RunBefore last.
 */
package com.lorravan.smartdiaper.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.event.InAppMessageID;

import java.util.Locale;

public class SettingsManager {
    public final static String TAG = "SettingsManager";
    public final static String SP_TAG = "com.tw.bigdata.smartdiaper.settings";
    public final static int SP_MODE = Context.MODE_PRIVATE;

	public static boolean IS_HOSPITAL_TRIAL_VERSION;

    public boolean useSTA = false;

    private Context mCtx;
    private SharedPreferences mSP;
    private SharedPreferences.Editor mPE;
    private static SettingsManager mInstance = null;

	/* defines the editable settings in the app */
	public enum Settings
	{
		/**
		 * Each constant carries its stored key, which can differ from the constant name, e.g.
		 * TimeBetweenReminders is stored as "Notifications_TimeBetweenReminders"; changing a key
		 * strands values already saved under the old one.
		 */
		DemoMode("DemoMode"),
		DebugAlgorithm("DebugAlgorithm"),
		WetDiaperSoundAndVibrate("WetDiaperSoundAndVibrate"),
		LostConnectionSoundAndVibrate("LostConnectionSoundAndVibrate"),
		SensorDataRate("SensorDataRate"),
		TimeBetweenReminders("Notifications_TimeBetweenReminders"),
		ScreenshotMode("Debug_ScreenshotMode"),
		TemperatureUnitType("TemperatureUnitType"),
		SensorDataPollingFrequency("SensorDataPollingFrequency"),
		RunBefore("RunBefore"),

		UNKNOWN("UNKNOWN");

		private final String name;

		Settings(String s) {
			name = s;
		}

		/**
		 * Compares against the stored key, not the constant name; null gives false.
		 */
		public boolean equalsName(String otherName) {
			return (otherName == null)? false : name.equals(otherName);
		}

		/**
		 * Setters use toString and getters use String.valueOf, which calls this, so both read and
		 * write under the same key.
		 */
		@Override
		public String toString() {
			return this.name;
		}
	};

	/* defines the value types of the settings entries */
	public enum SettingsManagerEntryType
	{
		/**
		 * The number, not the constant, is sent as the TYPE extra; e.g. a boolean change sends 2.
		 */
		UNKNOWN(0),
		String(1),
		Boolean(2),
		Int(3);

		private final int value;
		public int getValue(){
			return value;
		}
		SettingsManagerEntryType(int val) {
			value = val;
		}
	};

    private SettingsManager() {
        mCtx = DiaperApplication.getInstance().getAppContext();
        mSP = mCtx.getSharedPreferences(SP_TAG, SP_MODE);
        // One editor is created here and reused by every setter.
        mPE = mSP.edit();

		/* be sure to set defaults for all settings if this is the first time the app has run */
		if(false == getBooleanProperty(Settings.RunBefore))
        {
            // Runs only while RunBefore reads false, as on first launch; RunBefore is written
            // last, so a run cut short repeats every default, and each default write also sends
            // its own change broadcast.
            setBooleanProperty(Settings.DemoMode, false);
            setBooleanProperty(Settings.LostConnectionSoundAndVibrate, true);
            setBooleanProperty(Settings.WetDiaperSoundAndVibrate, true);
            setIntegerProperty(Settings.SensorDataRate, 5);
            setIntegerProperty(Settings.TimeBetweenReminders, 5);

			/* determine default temperature unit based on locality */
			Locale current = DiaperApplication.getInstance().getResources().getConfiguration().locale;
			Log.d(TAG, "SettingsManager: current locale = " + current.getCountry());
			if(current.getCountry().equals("US")) {
				setIntegerProperty(Settings.TemperatureUnitType, 1);
			} else {
				setIntegerProperty(Settings.TemperatureUnitType, 0);
			}

			setBooleanProperty(Settings.DebugAlgorithm, false);

            setBooleanProperty(Settings.RunBefore, true);
        }
    }
 
    /**
     * The first call builds the instance and may write the first-run defaults; later calls return
     * that same object.
     */
    public static SettingsManager getInstance() {
        if (mInstance == null)
            mInstance = new SettingsManager();
        return mInstance;
    }
 
    public void setStringProperty(Settings name, String value) {
        mPE.putString(name.toString(), value);
        // commit() writes synchronously before the broadcast, so a listener that rereads the key
        // sees the new value.
        mPE.commit();
		NotifySettingChanged(name, SettingsManagerEntryType.String);
    }
 
	public void setBooleanProperty(Settings name, Boolean value) {
		mPE.putBoolean(name.toString(), value);
		mPE.commit();
		NotifySettingChanged(name, SettingsManagerEntryType.Boolean);
		Log.d(TAG, "setBooleanProperty: " + name.toString() + " " + value);
		getBooleanProperty(name);
	}

	public void setIntegerProperty(Settings name, Integer value) {
		mPE.putInt(name.toString(), value);
		mPE.commit();
		NotifySettingChanged(name, SettingsManagerEntryType.Int);
	}

	public Boolean getBooleanProperty(Settings name) {
		// A key never written reads as false, so new boolean settings start off unless the
		// first-run block sets them.
		return mSP.getBoolean(String.valueOf(name), false);
	}

	public Integer getIntProperty(Settings name) {
		return mSP.getInt(String.valueOf(name), 0);
	}

	public String getStringProperty(Settings name) {
		return mSP.getString(String.valueOf(name), null);
	}

	private void NotifySettingChanged(Settings name, SettingsManagerEntryType type)
	{
		Intent notificationsIntent = new Intent(String.valueOf(InAppMessageID.SettingChangedNotification));
		notificationsIntent.putExtra("ID", name.toString());
		notificationsIntent.putExtra("TYPE", type.getValue());
		notificationsIntent.setPackage(DiaperApplication.getInstance().getPackageName());
		DiaperApplication.getInstance().sendBroadcast(notificationsIntent);
	}

}
