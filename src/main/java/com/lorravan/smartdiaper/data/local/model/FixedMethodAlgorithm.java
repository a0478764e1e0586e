/*
 * Converts comfort-level thresholds, stored as percentages of a per-device baseline humidity and
 * temperature, into absolute thresholds, then classifies sensor readings against them. A signed
 * late/early count is kept per device UUID in SharedPreferences and shifts the second to fourth
 * humidity thresholds by 3% per unit. setThresholdWeight and modifyLevelSettingsThresholds change
 * that count and rebuild the thresholds. setLevelSettings first rebuilds "settings" from the
 * percentages, then applies the shift one step at a time and stops early if the curve would become
 * invalid. The shared DiaperComfortLevelManager supplies the baseline and holds the current and
 * previous comfort level.
 */
package com.lorravan.smartdiaper.data.local.model;

import android.content.SharedPreferences;
import android.util.Log;

import com.lorravan.smartdiaper.DiaperApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FixedMethodAlgorithm extends AlgorithmProtocol {

    String TAG = "FixedMethodAlgorithm";
    public static final String FMA_TAG = "com.tw.bigdata.smartdiaper.fixedmethodalgorithm";

    /**
     * Signed number of 3% steps requested; positive raises the humidity thresholds and negative
     * lowers them.
     */
    int mLateEarlyCount = 0;
    /**
     * Signed number of steps actually applied by the last setLevelSettings run; its magnitude is
     * smaller than mLateEarlyCount when a step was refused.
     */
    int mLateEarlyCountUsed = 0;

    /**
     * Input thresholds as percentages of the baseline, read from its "settings" array.
     */
    JSONObject percentageLevelSettings = null;
    /**
     * Working object: "settings" holds the absolute thresholds and "originalLevelSettings" the
     * unshifted copy, plus counts added for export.
     */
    JSONObject levelSettings = new JSONObject();


    /**
     * Restores the persisted count right away, but no thresholds exist until a setter or a reading
     * triggers setLevelSettings.
     */
    FixedMethodAlgorithm(JSONObject theSettings, DiaperComfortLevelManager theManager) {
        algoTitle = TAG;
        percentageLevelSettings = theSettings;
        diaperComfortLevelManager = theManager;
        initLateEarlyCount();
    }


    @Override
    public DiaperComfortLevel getCurrentComfortLevel() {
        return diaperComfortLevelManager.currentComfortLevel;
    }

    @Override
    public void setThresholdWeight(int newLateEarlyCount) {
        mLateEarlyCount = newLateEarlyCount;
        // Persisted under this device's UUID, then the thresholds are rebuilt from scratch with
        // the new count.
        saveLateEarlyCount(newLateEarlyCount);
        Log.d(TAG, "setThresholdWeight: mLateEarlyCount = " + mLateEarlyCount);
        setLevelSettings();
    }
    @Override
    public int getThresholdWeight() {
        return mLateEarlyCount;
    }

    @Override
    public void modifyLevelSettingsThresholds(boolean decreaseByOne) {
        // Moves the count by one per call, down for true and up for false; for example a count of
        // 2 becomes 1 or 3, and the thresholds are rebuilt for that total.
        int adjust = 1;

        if (decreaseByOne == true) {
            adjust = -1;
        }

        mLateEarlyCount += adjust;
        saveLateEarlyCount(mLateEarlyCount);
        Log.d(TAG, "modifyLevelSettingsThresholds: mLateEarlyCount = " + mLateEarlyCount);

        setLevelSettings();
    }

    void initLateEarlyCount() {
        mLateEarlyCount = retrieveLateEarlyCount();
        Log.d(TAG, "initLateEarlyCount: mLateEarlyCount = " + mLateEarlyCount);
    }


    public void saveLateEarlyCount(int count) {
        // Mode 0 is private mode; the key is the lower-cased device UUID plus a suffix, so each
        // device keeps its own count in one shared file. commit() writes synchronously.
        SharedPreferences sharedPreferences = DiaperApplication.getInstance().getAppContext().getSharedPreferences(FMA_TAG, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(diaperComfortLevelManager.UUID.toLowerCase() + "_fma_lateearlycount", count);
        editor.commit();
    }

    public int retrieveLateEarlyCount() {
        int result = 0;

        SharedPreferences sharedPreferences = DiaperApplication.getInstance().getAppContext().getSharedPreferences(FMA_TAG, 0);
        // Defaults to 0, meaning no shift, for a device that was never saved.
        result = sharedPreferences.getInt(diaperComfortLevelManager.UUID.toLowerCase() + "_fma_lateearlycount", 0);

        return result;
    }

    @Override
    public String needRebaseline() {

        String result = null;

        try {
            JSONArray realSettings = levelSettings.getJSONArray("settings");
            float t1H = (float)realSettings.getJSONObject(0).getDouble("humidity");
            float t2H = (float)realSettings.getJSONObject(1).getDouble("humidity");
            float t4H = (float)realSettings.getJSONObject(3).getDouble("humidity");

            if (t2H <= t1H){
                result = "FixedMethodAlgorithm: t4 below t1";
            }
            else if (t4H > 98) {
                result = "FixedMethodAlgorithm: t4 humidity too high";
            }

        } catch (JSONException e) {
            Log.e(TAG, "setLevelSettings: error" + e.toString());
        }

        return result;
    }

    /**
     * Rebuilds "settings" as absolute values, each percentage times the baseline divided by 100;
     * for example humidity 120% with a baseline of 40 gives 48. Returns false without changing
     * anything when the baseline isn't ready or there are no percentage settings.
     */
    boolean copyPercentageLevelSettingsToLevelSettings() {

        boolean result = false;


        if (diaperComfortLevelManager.baseLineThresholdReached() == false) {
            Log.e(TAG, "copyPercentageLevelSettingsToLevelSettings: cannot continue, need baseLineThreshold data");
            return result;
        }

        JSONArray newSettings = new JSONArray();

        Log.d(TAG, "copyPercentageLevelSettingsToLevelSettings:  diaperComfortLevelManager.baseline " + diaperComfortLevelManager.baselineHumidity() + " " + diaperComfortLevelManager.baselineTemperature());

        if (percentageLevelSettings != null) {

            JSONArray realSettings = null;
            try {
                realSettings = (JSONArray) percentageLevelSettings.get("settings");
            } catch (JSONException e) {
                Log.d(TAG, "setAndReturnComfortLevel: get realSettings error: " + e.toString());
            }

            for (int i = 0; i < realSettings.length(); i++) {
                JSONObject humiditytempdict = null;
                try {
                    humiditytempdict = (JSONObject) realSettings.get(i);
                } catch (JSONException e) {
                    Log.e(TAG, "setAndReturnComfortLevel: get humiditytempdict" + e.toString());
                }

                // Only the first LevelMAX.value entries are converted; the check comes after the
                // fetch, so one extra element is read but ignored.
                if (DiaperComfortLevel.LevelMAX.value <= i) {
                    break;
                }

                float percentageHumiditySetting = 100;
                float percentageTemperatureSetting = 100;

                try {
                    percentageHumiditySetting = (float) humiditytempdict.getDouble("humidity");
                    percentageTemperatureSetting = (float) humiditytempdict.getDouble("temperature");

                    // settings are stored as percentages of the baseline
                    float realHumiditySetting = (percentageHumiditySetting * diaperComfortLevelManager.baselineHumidity()) / 100;
                    float realTemperatureSetting = percentageTemperatureSetting * diaperComfortLevelManager.baselineTemperature() / 100;

                    JSONObject newSetting = new JSONObject();
                    newSetting.put("humidity", realHumiditySetting);
                    newSetting.put("temperature", realTemperatureSetting);

                    newSettings.put(newSetting);

                } catch (JSONException e) {
                    Log.e(TAG, "setAndReturnComfortLevel: humiditytempdict get internals" + e.toString());
                }

            }

            // PUT the new setting where it needs to go
            try {
                // Replaces any previous "settings", including values shifted by an earlier
                // setLevelSettings run, so shifts never pile up across calls.
                levelSettings.put("settings", newSettings);
            } catch (JSONException e) {
                Log.e(TAG, "setAndReturnComfortLevel: levelSettings.put settings" + e.toString());
            }

            result = true;
        }

        return result;
    }

    /**
     * Rebuilds the absolute thresholds, then applies |mLateEarlyCount| compounding 3% steps to the
     * humidity of entries two to four while the first stays fixed. Example: with count +2, a t2
     * humidity of 50 becomes 51.5 and then 53.045; with count -1 it becomes 48.5. Temperatures are
     * never shifted.
     */
    void setLevelSettings() {

        copyPercentageLevelSettingsToLevelSettings();

        if (diaperComfortLevelManager.baseLineThresholdReached() == false) {
            Log.e(TAG, "setLevelSettings: cannot continue, need baseLineThreshold data");
            return;
        }

        int relativeThresholdMUnit = Math.abs(mLateEarlyCount);

        JSONArray realSettings = new JSONArray();
        float adjustPercentage = 0.03f;

        try {
            JSONArray originalRealSettings = levelSettings.getJSONArray("settings");
            // work on a copy, keep the original
            realSettings = new JSONArray(originalRealSettings.toString());

            levelSettings.put("originalLevelSettings", originalRealSettings);

        } catch (JSONException e) {
            Log.e(TAG, "setLevelSettings: error " + e.toString());
        }

        // Gives +1 or -1 from the sign of the count. With a count of 0 this is NaN, but the loop
        // below then runs zero times and no step is used.
        float direction = (float) mLateEarlyCount / Math.abs(mLateEarlyCount);
        // Reset so that a run with a count of 0 reports 0 steps used.
        mLateEarlyCountUsed = 0;

        for (int i = 0; i < relativeThresholdMUnit; i++) {

            /*
                t2[H] = t2 + t2 * l * 0.03
                t3[H] = t3 + t3 * l * 0.03
                t4[H] = t4 + t4 * l * 0.03
             */

            try {
                JSONObject t1 = realSettings.getJSONObject(0);
                float t1Humidity = (float) t1.getDouble("humidity");

                JSONObject t2 = realSettings.getJSONObject(1);
                float toleranceBasedT2Humidity = (float) t2.getDouble("humidity");
                // Each step scales the value written by the previous accepted step, so steps
                // compound instead of each adding 3% of the original.
                toleranceBasedT2Humidity += ((float) t2.getDouble("humidity") * direction * adjustPercentage);

                JSONObject t3 = realSettings.getJSONObject(2);
                float toleranceBasedT3Humidity = (float) t3.getDouble("humidity");
                toleranceBasedT3Humidity += ((float) t3.getDouble("humidity") * direction * adjustPercentage);

                JSONObject t4 = realSettings.getJSONObject(3);
                float toleranceBasedT4Humidity = (float) t4.getDouble("humidity");
                toleranceBasedT4Humidity += ((float) t4.getDouble("humidity") * direction * adjustPercentage);

                // stop once the curve would collapse or saturate
                if (toleranceBasedT2Humidity <= t1Humidity
                        || toleranceBasedT4Humidity > 98
                        || toleranceBasedT4Humidity - t1Humidity < 10) {
                    // Signed count of the steps taken before the refused one. The values from
                    // the last accepted step stay in "settings". The conditions are: t2 reaching
                    // t1, t4 going above 98, or t4 coming within 10 of t1.
                    mLateEarlyCountUsed = i * (int) direction;
                    break;
                }

                // t1 is written back unchanged; only entries two to four move.
                t1.put("humidity", t1Humidity);
                t2.put("humidity", toleranceBasedT2Humidity);
                t3.put("humidity", toleranceBasedT3Humidity);
                t4.put("humidity", toleranceBasedT4Humidity);

                // Only accepted steps reach "settings"; if the first step is refused, the
                // unshifted values from the copy stay in place.
                levelSettings.put("settings", realSettings);

                // Holds the full count while every step succeeds, and is overwritten with the
                // partial count if a later step is refused.
                mLateEarlyCountUsed = mLateEarlyCount;

            } catch (JSONException e) {
                Log.e(TAG, "setLevelSettings: error" + e.toString());
            }
        }

        try {
            // Records the requested count, not the one actually used.
            levelSettings.put("lateEarlyCount", mLateEarlyCount);
        } catch (JSONException e) {
            Log.e(TAG, "setLevelSettings: error" + e.toString());
        }


    }


    @Override
    public DiaperComfortLevel setAndReturnComfortLevel(float temperature, float newHumidity) {

        // Saved before any early return, so previousState is updated even when the reading isn't
        // classified.
        diaperComfortLevelManager.previousState = diaperComfortLevelManager.currentComfortLevel;

        if (diaperComfortLevelManager.baseLineThresholdReached() == false) {
            return DiaperComfortLevel.LevelOne;
        }

        diaperComfortLevelManager.currentComfortLevel = DiaperComfortLevel.LevelOne;

        float baseLineHumidity = diaperComfortLevelManager.baselineHumidity();
        if (baseLineHumidity == 0) {
            return diaperComfortLevelManager.currentComfortLevel;
        }


        setLevelSettings();

        if (levelSettings == null) {
            return diaperComfortLevelManager.currentComfortLevel;
        }

        // get the level settings
        JSONArray realSettings = null;
        try {
            realSettings = (JSONArray)levelSettings.get("settings");
        } catch (JSONException e) {
            Log.d(TAG, "setAndReturnComfortLevel: get realSettings error: " + e.toString());
        }

        for (int i=0; i < realSettings.length(); i++) {
            JSONObject humiditytempdict = null;
            try {
                humiditytempdict = (JSONObject) realSettings.get(i);
            } catch (JSONException e) {
                Log.e(TAG, "setAndReturnComfortLevel: get humiditytempdict" + e.toString());
            }

            if (DiaperComfortLevel.LevelMAX.value <= i) {
                break;
            }

            // These defaults apply only when a key is missing; an entry with humidity but no
            // temperature keeps its parsed humidity and compares temperature against 100.
            float nextSettingTemperature = 100;
            float nextSettingHumidity = 100;

            try{
                nextSettingHumidity = (float)humiditytempdict.getDouble("humidity");
                nextSettingTemperature = (float)humiditytempdict.getDouble("temperature");

            } catch (JSONException e) {
                Log.e(TAG, "setAndReturnComfortLevel: humiditytempdict get internals" + e.toString());
            }

            if (newHumidity > nextSettingHumidity && temperature > nextSettingTemperature) {
                diaperComfortLevelManager.currentComfortLevel = DiaperComfortLevel.fromInt(i);
            }

        }


        return diaperComfortLevelManager.currentComfortLevel;
    }

    @Override
    public String printLevelSettings() {
        String result = "";

        if (levelSettings == null) {
            result += " invalid level settings info";
            return result;
        }

        result += "lateEarlyValue: " + mLateEarlyCount + "\n";
        result += "USEDlateEarlyValue: " + mLateEarlyCountUsed + "\n";

        if (diaperComfortLevelManager.baseLineThresholdReached() == false) {

            result += "Not finished setting threshold";

            return result;
        }

        // get the level settings
        JSONArray realSettings = null;
        try {
            realSettings = (JSONArray)levelSettings.get("settings");
        } catch (JSONException e) {
            Log.d(TAG, "setAndReturnComfortLevel: get realSettings error: " + e.toString());
        }

        for (int i=0; i < realSettings.length(); i++) {
            JSONObject humiditytempdict = null;
            try {
                humiditytempdict = (JSONObject) realSettings.get(i);
            } catch (JSONException e) {
                Log.e(TAG, "setAndReturnComfortLevel: get humiditytempdict" + e.toString());
            }

            if (DiaperComfortLevel.LevelMAX.value <= i) {
                break;
            }

            float nextSettingTemperature = 100;
            float nextSettingHumidity = 100;

            try{
                nextSettingHumidity = (float)humiditytempdict.getDouble("humidity");
                nextSettingTemperature = (float)humiditytempdict.getDouble("temperature");

            } catch (JSONException e) {
                Log.e(TAG, "setAndReturnComfortLevel: humiditytempdict get internals" + e.toString());
            }

            result += "T" + (i + 1) + ": " + nextSettingTemperature;

            // highlight the fourth humidity threshold
            if (i == 3) {
                result += " ***H" + (i + 1) + ": " + nextSettingHumidity + "*** \n";
            } else {
                result += " H" + (i + 1) + ": " + nextSettingHumidity + "\n";
            }
        }

        return result;
    }


    @Override
    public String levelSettingsToJSON() {

        String result = "";

        try {
            if (levelSettings == null) {
                levelSettings = new JSONObject();

                JSONArray levelSettingsFromPreferences = percentageLevelSettings.getJSONArray("levelSettings");

                levelSettings.put("percentageLevelSettings", levelSettingsFromPreferences);
            }

            levelSettings.put("algorithm", algoTitle);
            levelSettings.put("lateEarlyCount", mLateEarlyCount);
            levelSettings.put("lateEarlyCountUSED", mLateEarlyCountUsed);

            result = levelSettings.toString();

        } catch (JSONException e) {
            Log.e(TAG, "levelSettingsToJSON: " + e.toString());
            result = "UNABLE TO GET VALUE";
        }

        return result;
    }


}
