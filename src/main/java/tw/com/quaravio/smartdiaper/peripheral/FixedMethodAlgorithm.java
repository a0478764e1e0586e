/*
 * Converts percentage humidity and temperature thresholds into absolute per-level thresholds and
 * rates readings against them. adjustThresholds rebuilds levelSettings from inputSettings by
 * scaling each percentage with the sensor's average readings. It then shifts the second to fourth
 * humidity thresholds by 3% per step of lateEarlyCount, stopping at boundary rules. measure,
 * printLevelSettings and needRebaseline read the resulting "settings" array, and measure updates
 * the sensor's previousLevel and currentLevel fields. lateEarlyCount is stored per sensor in
 * SharedPreferences: the constructor loads it, and each change saves it before thresholds are
 * recomputed.
 */
package tw.com.quaravio.smartdiaper.peripheral;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.quaravio.smartdiaper.DiaperApplication;

public class FixedMethodAlgorithm extends AlgorithmBase {

    String logTag = "FixedMethodAlgorithm";

    /**
     * lateEarlyCount is the requested number of shift steps, positive for later and negative for
     * earlier. lateEarlyCountUsed is how many of those steps, with the same sign, were applied
     * before a boundary stopped the shifting.
     */
    int lateEarlyCount = 0;
    int lateEarlyCountUsed = 0;
    /**
     * inputSettings holds percentage thresholds under "settings". levelSettings holds the absolute
     * thresholds derived from them, plus backup and count keys added later.
     */
    JSONObject inputSettings = null;
    JSONObject levelSettings = new JSONObject();

    FixedMethodAlgorithm(JSONObject settings, ComfortLevelManager device) {
        this.title = "FixedMethodAlgorithm";
        this.inputSettings = settings;
        this.sensor = device;
        // Runs after sensor is assigned because the preference key is built from sensor.uuid.
        loadLateEarlyCount();
    }

    @Override
    public String printLevelSettings() {
        String retVal = "";
        if (levelSettings == null) {
            retVal = "" + " invalid level settings info";
        } else {
            retVal += "lateEarlyValue: " + lateEarlyCount + "\n";
            retVal += "USEDlateEarlyValue: " + lateEarlyCountUsed + "\n";
            // Thresholds are listed only once the sensor reports enough readings and
            // adjustThresholds has written a "settings" array.
            if (sensor.hasEnoughReadings() && levelSettings.has("settings")) {
                JSONObject humiditytempdict;
                JSONArray realSettings = null;
                try {
                    realSettings = (JSONArray) levelSettings.get("settings");
                } catch (JSONException exception) {
                    Log.d(logTag, "setAndReturnComfortLevel: get realSettings error: " + exception.toString());
                }
                for (int i = 0; i < realSettings.length(); i++) {
                    try {
                        humiditytempdict = (JSONObject) realSettings.get(i);
                    } catch (JSONException exception) {
                        Log.e(logTag, "setAndReturnComfortLevel: get humiditytempdict" + exception.toString());
                        humiditytempdict = null;
                    }
                    // Entries at or beyond LevelMAX's code are ignored, so ComfortLevel caps how
                    // many levels are listed.
                    if (ComfortLevel.LevelMAX.code <= i) {
                        break;
                    }
                    // If a humidity or temperature key is missing, any value not yet read keeps
                    // the fallback of 100.
                    float settingH = 100, settingT = 100;
                    try {
                        settingH = (float) humiditytempdict.getDouble("humidity");
                        settingT = (float) humiditytempdict.getDouble("temperature");
                    } catch (JSONException exception) {
                        Log.e(logTag, "setAndReturnComfortLevel: humiditytempdict get internals" + exception.toString());
                    }
                    retVal += "T" + (i + 1) + ": " + settingT;

                    // The fourth threshold, at index 3, is wrapped in asterisks in the text.
                    if (i == 3) {
                        retVal += " ***H" + (i + 1) + ": " + settingH + "*** \n";
                    } else {
                        retVal += " H" + (i + 1) + ": " + settingH + "\n";
                    }
                }
            } else {
                retVal += "Not finished setting threshold";
            }
        }

        return retVal;
    }

    @Override
    public ComfortLevel measure(float temperature, float humidity) {
        // previousLevel is recorded before any early return, so it is overwritten even while
        // readings are still insufficient.
        sensor.previousLevel = sensor.currentLevel;

        if (!sensor.hasEnoughReadings()) {
            // Without enough readings the result is LevelOne, but currentLevel keeps its old
            // value.
            return ComfortLevel.LevelOne;
        }
        sensor.currentLevel = ComfortLevel.LevelOne;
        // With a zero average humidity, currentLevel stays LevelOne and the thresholds are not
        // recomputed.
        if (sensor.getAverageHumidity() == 0) {
            return sensor.currentLevel;
        }

        // Thresholds are rebuilt from the latest averages on every measurement.
        adjustThresholds();
        if (levelSettings != null) {
            JSONArray realSettings = null;
            try {
                realSettings = (JSONArray) levelSettings.get("settings");
            } catch (JSONException exception) {
                Log.d(logTag, "setAndReturnComfortLevel: get realSettings error: " + exception.toString());
            }
            for (int i = 0; i < realSettings.length(); i++) {
                JSONObject humiditytempdict;
                try {
                    humiditytempdict = (JSONObject) realSettings.get(i);
                } catch (JSONException exception) {
                    Log.e(logTag, "setAndReturnComfortLevel: get humiditytempdict" + exception.toString());
                    humiditytempdict = null;
                }
                if (ComfortLevel.LevelMAX.code <= i) {
                    break;
                }
                float settingH = 100, settingT = 100;
                try {
                    settingH = (float) humiditytempdict.getDouble("humidity");
                    settingT = (float) humiditytempdict.getDouble("temperature");
                } catch (JSONException exception) {
                    Log.e(logTag, "setAndReturnComfortLevel: humiditytempdict get internals" + exception.toString());
                }
                float thresholdH = settingH;
                float thresholdT = settingT;
                // Both values must strictly exceed a level's thresholds. Later indices overwrite
                // earlier ones, so the highest matching index wins. Example: humidity thresholds
                // 30, 40, 50 and 60, each with temperature 30, and a reading of 45 at 32 match
                // indices 0 and 1 only, giving ComfortLevel.fromCode(1).
                if (humidity > thresholdH && temperature > thresholdT) {
                    sensor.currentLevel = ComfortLevel.fromCode(i);
                }
            }
        }
        return sensor.currentLevel;
    }

    @Override
    public void setLateEarlyCount(int progress) {
        lateEarlyCount = progress;
        // The count is saved before thresholds are recomputed, so it persists even when
        // recomputation cannot run for lack of readings.
        saveLateEarlyCount(lateEarlyCount);
        Log.d(logTag, "setThresholdWeight: mLateEarlyCount = " + lateEarlyCount);
        adjustThresholds();
    }

    /**
     * @param decrement true to decrement, otherwise increment
     */
    @Override
    public void adjustLateEarlyCount(boolean decrement) {
        // Each call moves the request by one step with no bound. Limits are applied only in
        // adjustThresholds, which records the reachable amount in lateEarlyCountUsed.
        lateEarlyCount = decrement ? lateEarlyCount - 1 : lateEarlyCount + 1;
        saveLateEarlyCount(lateEarlyCount);
        Log.d(logTag, "modifyLevelSettingsThresholds: mLateEarlyCount = " + lateEarlyCount);

        adjustThresholds();
    }

    @Override
    public int getLateEarlyCount() {
        return lateEarlyCount;
    }

    public void saveLateEarlyCount(int progress) {
        SharedPreferences preferences = DiaperApplication.getInstance().getAppContext().
                getSharedPreferences("com.tw.bigdata.smartdiaper.fixedmethodalgorithm", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        // The key joins the lowercased sensor uuid with a fixed suffix, so each sensor keeps its
        // own count in the shared file. commit writes synchronously.
        editor.putInt(sensor.uuid.toLowerCase() + "_fma_lateearlycount", progress);

        editor.commit();
    }

    @Override
    public String needRebaseline() {
        // Returns null when both checks pass, and also when the array or its first, second or
        // fourth entry cannot be read.
        String errorString = null;
        try {
            JSONArray realSettings = levelSettings.getJSONArray("settings");

            float t1HumidityThreshold = (float) realSettings.getJSONObject(0).getDouble("humidity");
            float t2HumidityThreshold = (float) realSettings.getJSONObject(1).getDouble("humidity");
            float t4HumidityThreshold = (float) realSettings.getJSONObject(3).getDouble("humidity");

            // A message is returned when the second humidity threshold is not above the first, or
            // when the fourth is above 98.
            if (t2HumidityThreshold <= t1HumidityThreshold) {
                errorString = "FixedMethodAlgorithm: t4 below t1";
            } else if (t4HumidityThreshold > 98) {
                errorString = "FixedMethodAlgorithm: t4 humidity too high";
            }
        } catch (JSONException exception) {
            Log.e(logTag, "setLevelSettings: error" + exception.toString());
        }
        return errorString;
    }

    @Override
    public String levelSettingsToJSON() {
        String settingsObjString;
        try {
            // Only when levelSettings is null is it recreated from inputSettings' "levelSettings"
            // array, stored under "percentageLevelSettings".
            if (levelSettings == null) {
                levelSettings = new JSONObject();
                // convert previous to current
                JSONArray realSettings = inputSettings.getJSONArray("levelSettings");

                levelSettings.put("percentageLevelSettings", realSettings);
            }
            // Title and both counts are written into levelSettings itself, so they remain there
            // after this call.
            levelSettings.put("algorithm", title);
            levelSettings.put("lateEarlyCount", lateEarlyCount);
            levelSettings.put("lateEarlyCountUSED", lateEarlyCountUsed);

            settingsObjString = levelSettings.toString();
        } catch (JSONException exception) {
            Log.e(logTag, "levelSettingsToJSON: " + exception.toString());
            // Callers get this fixed text instead of JSON when any lookup or put fails.
            settingsObjString = "UNABLE TO GET VALUE";
        }
        return settingsObjString;
    }

    void loadLateEarlyCount() {
        lateEarlyCount = readSavedLateEarlyCount();
        Log.d(logTag, "initLateEarlyCount: mLateEarlyCount = " + lateEarlyCount);
    }

    public int readSavedLateEarlyCount() {
        SharedPreferences preferences = DiaperApplication.getInstance().getAppContext().
                getSharedPreferences("com.tw.bigdata.smartdiaper.fixedmethodalgorithm", Context.MODE_PRIVATE);

        // Returns 0 when no count has been saved for this sensor.
        return preferences.getInt(sensor.uuid.toLowerCase() + "_fma_lateearlycount", 0);
    }

    /**
     * Converts the percentage thresholds of inputSettings into absolute values
     * using the sensor's baseline and stores them in levelSettings.
     *
     * @return true if the converted settings were stored
     */
    boolean copyPercentageSettings() {
        // hasSet becomes true whenever readings suffice and inputSettings exists, even if some
        // entries could not be converted.
        boolean hasSet = false;
        if (!sensor.hasEnoughReadings()) {
            Log.e(logTag, "copyPercentageLevelSettingsToLevelSettings: cannot continue, need baseLineThreshold data");
        } else {
            JSONArray convertedpercentageLevelSettings = new JSONArray();
            Log.d(logTag, "copyPercentageLevelSettingsToLevelSettings: " + " diaperComfortLevelManager.baseline "
                    + sensor.getAverageHumidity() + " " + sensor.getAverageTemperature());

            if (inputSettings != null) {
                JSONObject humiditytempdict;
                JSONArray realSettings = null;
                try {
                    realSettings = (JSONArray) inputSettings.get("settings");
                } catch (JSONException exception) {
                    Log.d(logTag, "setAndReturnComfortLevel: get realSettings error: " + exception.toString());
                }

                for (int i = 0; i < realSettings.length(); i++) {
                    try {
                        humiditytempdict = (JSONObject) realSettings.get(i);
                    } catch (JSONException exception) {
                        Log.e(logTag, "setAndReturnComfortLevel: get humiditytempdict" + exception.toString());
                        humiditytempdict = null;
                    }
                    if (ComfortLevel.LevelMAX.code <= i) {
                        break;
                    }
                    try {
                        float humidityCode = (float) humiditytempdict.getDouble("humidity");
                        float temperatureCode = (float) humiditytempdict.getDouble("temperature");

                        // Example: a humidity percentage of 120 with an average humidity of 50
                        // gives 60, and a temperature percentage of 105 with an average of 30
                        // gives 31.5.
                        float humidity = (humidityCode * sensor.getAverageHumidity()) / 100;
                        float temperature = (temperatureCode * sensor.getAverageTemperature()) / 100;

                        JSONObject newLvlSettings = new JSONObject();
                        newLvlSettings.put("humidity", humidity);
                        newLvlSettings.put("temperature", temperature);
                        convertedpercentageLevelSettings.put(newLvlSettings);
                    } catch (JSONException exception) {
                        // An entry with a missing key is skipped, so the converted array can be
                        // shorter than the input and later entries move to lower indices.
                        Log.e(logTag, "setAndReturnComfortLevel: humiditytempdict get internals" + exception.toString());
                    }
                }
                hasSet = true;
                try {
                    // Replaces any earlier "settings", discarding previous shifts, so
                    // adjustThresholds always starts from unshifted values.
                    levelSettings.put("settings", convertedpercentageLevelSettings);
                } catch (JSONException exception) {
                    Log.e(logTag, "setAndReturnComfortLevel: levelSettings.put settings" + exception.toString());
                }
            }
        }
        return hasSet;
    }

    void adjustThresholds() {
        // copies the percentage thresholds from inputSettings to levelSettings.
        copyPercentageSettings();
        // Because settings were just rebuilt, shifts never accumulate across calls; each call
        // applies the whole of lateEarlyCount from scratch.
        if (sensor.hasEnoughReadings()) {
            int absolutedelay = Math.abs(lateEarlyCount);

            JSONArray origLevelSettings = new JSONArray();
            try {
                JSONArray realSettings = levelSettings.getJSONArray("settings");
                // A deep copy made by a string round trip is edited below, so the unshifted array
                // saved under "originalLevelSettings" stays unchanged.
                origLevelSettings = new JSONArray(realSettings.toString());
                // old method backup.
                levelSettings.put("originalLevelSettings", realSettings);
            } catch (JSONException exception) {
                Log.e(logTag, "setLevelSettings: error " + exception.toString());
            }

            // +1 for later; -1 for earlier
            float isLater = (float) lateEarlyCount / Math.abs(lateEarlyCount);
            // When lateEarlyCount is 0 the loop below runs zero times, so lateEarlyCountUsed stays
            // 0 and isLater is never read.
            lateEarlyCountUsed = 0;

            // Each pass reads the values written by the previous pass, so steps compound by 3%
            // each. A second threshold of 50 becomes 51.5 after one later step and 53.045 after
            // two. The first threshold is never shifted.
            for (int i = 0; i < absolutedelay; i++) {
                try {
                    JSONObject t1 = origLevelSettings.getJSONObject(0);
                    float t1Value = (float) t1.getDouble("humidity");

                    JSONObject t2 = origLevelSettings.getJSONObject(1);
                    float t2Value = (float) t2.getDouble("humidity") + ((float) t2.getDouble("humidity") * isLater * 0.03f);
                    JSONObject t3 = origLevelSettings.getJSONObject(2);
                    float t3value = (float) t3.getDouble("humidity") + ((float) t3.getDouble("humidity") * isLater * 0.03f);
                    JSONObject t4 = origLevelSettings.getJSONObject(3);
                    float t4Value = (float) t4.getDouble("humidity") + ((float) t4.getDouble("humidity") * isLater * 0.03f);

                    // enforcing boundaries
                    // t2 > t1
                    // t4 < 98
                    // t4 - t1 >= 10
                    if (t2Value <= t1Value || t4Value > 98 || (t4Value - t1Value) < 10) {
                        // boundary reached, no more adjustment allowed.
                        lateEarlyCountUsed = i * (int) isLater;
                        // On a boundary hit, i passes have succeeded, so lateEarlyCountUsed gets i
                        // with the direction's sign. Example: with t1 at 40, t4 at 90 and
                        // lateEarlyCount 3, t4 becomes 92.7, then 95.481, and the third step's
                        // 98.345 exceeds 98, leaving lateEarlyCountUsed at 2.
                        break;
                    }

                    // Values are stored only after a step passes all three boundaries. The third
                    // threshold is shifted but never checked.
                    t1.put("humidity", t1Value);
                    t2.put("humidity", t2Value);
                    t3.put("humidity", t3value);
                    t4.put("humidity", t4Value);

                    // After the first successful step, "settings" refers to the shifted copy.
                    levelSettings.put("settings", origLevelSettings);

                    // Set to the full request after each passing step; a later boundary hit
                    // overrides it with the partial count.
                    lateEarlyCountUsed = lateEarlyCount;
                } catch (JSONException exception) {
                    Log.e(logTag, "setLevelSettings: error" + exception.toString());
                }
            }
            try {
                // Written even when no step was applied.
                levelSettings.put("lateEarlyCount", lateEarlyCount);
            } catch (JSONException exception) {
                Log.e(logTag, "setLevelSettings: error" + exception.toString());
            }
        } else {
            Log.e(logTag, "setLevelSettings: cannot continue, need baseLineThreshold data");
        }
    }
}
