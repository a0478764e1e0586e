/*
 * Keeps each sensor's daily event data as a string in the private "SMART_DIAPER" shared
 * preferences, through one lazily created instance that reuses a single editor.
 */
package tw.com.quaravio.smartdiaper.data;

import android.content.Context;
import android.content.SharedPreferences;

import tw.com.quaravio.smartdiaper.DiaperApplication;

public class CloudStore {

    /**
     * These fields initialize when Holder first loads, so getInstance must not run before the
     * application's onCreate sets its instance.
     */
    private Context context = DiaperApplication.getInstance().getAppContext();
    private SharedPreferences prefs = this.context.getSharedPreferences(
            "SMART_DIAPER", Context.MODE_PRIVATE);
    private SharedPreferences.Editor edit = prefs.edit();

    private static class Holder {
        private static final CloudStore INSTANCE = new CloudStore();
    }
    public static CloudStore getInstance() {
        return Holder.INSTANCE;
    }

    public String getDaily(String uuid) {
        // Keys are the sensor UUID plus "_DAILY", one entry per sensor.
        return prefs.getString(uuid + "_DAILY", "");
    }

    public void saveDaily(String uuid, String eventData) {
        edit.putString(uuid + "_DAILY", eventData);
        // commit writes to storage synchronously on the calling thread.
        edit.commit();
    }
}
