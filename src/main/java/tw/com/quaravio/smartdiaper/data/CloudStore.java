package tw.com.quaravio.smartdiaper.data;

import android.content.Context;
import android.content.SharedPreferences;

import tw.com.quaravio.smartdiaper.DiaperApplication;

public class CloudStore {

    /**
     * Built on first getInstance. DiaperApplication.onCreate must already have run, or the context
     * is null and this throws.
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

    public String getDaily(String date) {
        // Keys are the date plus "_DAILY", for example "2020-01-02_DAILY".
        return prefs.getString(date + "_DAILY", "");
    }

    public void saveDaily(String date, String eventData) {
        edit.putString(date + "_DAILY", eventData);
        // One shared editor serves all calls. commit writes synchronously before returning.
        edit.commit();
    }
}
