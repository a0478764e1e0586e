/*
 * Stores and reads one JSON string per identifier in the app's private SharedPreferences file,
 * under the identifier followed by "_DAILY", through one shared instance holding the preferences
 * and a reused editor.
 */
package com.lorravan.smartdiaper.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorravan.smartdiaper.DiaperApplication;

public class ClockRecordsCacheManager{

    private Context mCtx;
    private static final String SP_TAG = "SMART_DIAPER";
    private static final int SP_MODE = Context.MODE_PRIVATE;
    private SharedPreferences mSP;
    private SharedPreferences.Editor mPE;


    /**
     * The DiaperApplication instance must exist, because the holder builds the shared instance on
     * the first getInstance call.
     */
    public ClockRecordsCacheManager()
    {
        mCtx = DiaperApplication.getInstance().getAppContext();
        mSP = mCtx.getSharedPreferences(SP_TAG, SP_MODE);
        mPE = mSP.edit();
    }

    public static ClockRecordsCacheManager getInstance()
    {
        return ClockRecordsCacheManager.SingletonHelper.INSTANCE;
    }

    private static class SingletonHelper
    {
        private static final ClockRecordsCacheManager INSTANCE = new ClockRecordsCacheManager();
    }

    public void setDaily(String uuid, String daily) {
        mPE.putString(uuid + "_DAILY", daily);
        // commit writes on the calling thread before returning.
        mPE.commit();
    }

    public String getDaily(String uuid) {
        // A missing key returns the empty string, which ClockChartDataManager tests for.
        return mSP.getString(uuid + "_DAILY", "");
    }

}
