/*
 * Picks a diaper comfort level from humidity readings, using a T4 humidity average and a baseline
 * average from the Parse class sta_data, chosen per location, gender and age and shifted by a
 * user-set late/early count. refreshThresholdInfo fetches those averages in the background and
 * then activates this algorithm or the manager's fixed-method one. setLevelSettings turns T4 and
 * the manager's baseline into four humidity points held in levelSettings. setAndReturnComfortLevel
 * rebuilds the points on each reading and picks the highest point the reading passes. The count is
 * stored in SharedPreferences per device UUID, and setting or stepping it rebuilds the points.
 */
package com.lorravan.smartdiaper.data.local.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.util.InternetReachability;
import com.lorravan.smartdiaper.util.SettingsManager;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsTrainingAlgorithm extends AlgorithmProtocol {
    /**
     * Rows from sta_data backed by fewer readings than this are rejected; the constructor can
     * lower it for the hospital trial build or for demo mode.
     */
    int MIN_READINGS_COUNT = 50;
    /**
     * Name of the SharedPreferences file that holds the late/early count.
     */
    public final static String STA_TAG = "com.tw.bigdata.smartdiaper.stattrainingalgorithm";
    String TAG = "StatTrainingAlgorithm";
    /**
     * Built by setLevelSettings: "settings" holds the four shifted points and
     * "originalLevelSettings" the points from the unshifted T4; null until the first build or
     * levelSettingsToJSON.
     */
    JSONObject levelSettings = null;
    JSONObject percentageLevelSettings = null; //percentage based levels
    /**
     * Copied from the latest accepted sta_data row and 0 until then; setLevelSettings steps this
     * value to get the top point.
     */
    float t4_avg_humidity = 0;
    /**
     * Used only by needRebaseline, as the centre of its ±12% band.
     */
    float baseline_avg_humidity = 0;
    /**
     * Signed late/early weight: each unit moves T4 by 3%, up when positive and down when negative.
     */
    int mLateEarlyCount = 0;
    /**
     * Signed number of steps setLevelSettings could apply before hitting a limit; equals
     * mLateEarlyCount when every step fitted.
     */
    int mLateEarlyCountUsed = 0;

    StatisticsTrainingAlgorithm(DiaperComfortLevelManager dlm){
        if (SettingsManager.IS_HOSPITAL_TRIAL_VERSION){
            MIN_READINGS_COUNT = 15;
            Log.d(TAG, "StatisticsTrainingAlgorithm: MIN_READINGS_COUNT = " + MIN_READINGS_COUNT);
        }

        algoTitle = "StatisticsTrainingAlgorithm";
        // Checked after the trial flag, so demo mode overrides the value 15.
        if (SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DemoMode)){
            MIN_READINGS_COUNT = 1;
        }
        // Must be set before initLateEarlyCount, whose preference key is built from the manager's
        // UUID.
        diaperComfortLevelManager = dlm;
        initLateEarlyCount();

    }

    @Override
    public DiaperComfortLevel getCurrentComfortLevel() {
        return diaperComfortLevelManager.currentComfortLevel;
    }

    @Override
    public void setThresholdWeight(int valueChosen){
        // Replaces the count outright, stores it and rebuilds the points with it at once.
        mLateEarlyCount = valueChosen;
        saveLateEarlyCount(mLateEarlyCount);
        Log.d(TAG, "setThresholdWeight: mLateEarlyCount = " + mLateEarlyCount);
        setLevelSettings();
    }

    @Override
    public int getThresholdWeight(){
        return mLateEarlyCount;
    }

    @Override
    public void modifyLevelSettingsThresholds(boolean incrementDecrement) {
        // true lowers the count, moving T4 down by one 3% step; false raises it by one step.
        if (incrementDecrement) {
            mLateEarlyCount--;
        } else {
            mLateEarlyCount++;
        }
        saveLateEarlyCount(mLateEarlyCount);
        Log.d(TAG, "modifyLevelSettingsThresholds: mLateEarlyCount = " + mLateEarlyCount);
        setLevelSettings();
    }

    @Override
    public String needRebaseline() {
        // Checks the first point of the current settings against the server baseline average; null
        // means no rebaseline is needed, also when no settings exist yet.
        if (levelSettings != null) {
            float t1_avg_humidity;
            float t4_avg_humidity;

            try {
                JSONArray settings = levelSettings.getJSONArray("settings");

                // Index 0 is the baseline point and index 3 the shifted T4 point, as written by
                // calculateRealSettings.
                JSONObject startH = (JSONObject) settings.get(0);
                JSONObject endH = (JSONObject) settings.get(3);
                t4_avg_humidity = (float) endH.getDouble("humidity");
                t1_avg_humidity = (float) startH.getDouble("humidity");
            } catch(JSONException ex) {
                Log.e(TAG, "needRebaseline: " + ex.toString());
                // A settings object without a readable array gets a non-null message, the same
                // kind of result an out-of-band baseline gives.
                return "Unable to get t1 and t4 humidity from levelsettings!";
            }
            //if (rebase val is less than or more than 12% of avg baseline)
            if ((t1_avg_humidity > baseline_avg_humidity + baseline_avg_humidity*0.12) || (t1_avg_humidity < baseline_avg_humidity - baseline_avg_humidity*0.12)){
                // Bounds are strict: a baseline average of 40 gives a band of 35.2 to 44.8, so a
                // first point of 44.8 yields null and 46 yields this message.
                return "StatisticsTrainingAlgorithm: humidity baseline " + t1_avg_humidity + " is less than or more than 12% of avg baseline, which is :" + baseline_avg_humidity;
            }
        }
        return null;
    }

    public void initLateEarlyCount(){
        mLateEarlyCount = retrieveLateEarlyCount();
        Log.d(TAG, "mLateEarlyCount = " + mLateEarlyCount);
    }

    /**
     * commit writes synchronously, so the count is stored when this returns; the key is the
     * lowercased device UUID plus a fixed suffix, giving each device its own count.
     */
    public void saveLateEarlyCount(int newCount){
        SharedPreferences prefs =
                DiaperApplication.getInstance().getAppContext().getSharedPreferences(STA_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(diaperComfortLevelManager.UUID.toLowerCase() + "_sta_lateearlycount", newCount);
        editor.commit();
    }

    public int retrieveLateEarlyCount(){
        SharedPreferences prefs =
                DiaperApplication.getInstance().getAppContext().getSharedPreferences(STA_TAG, Context.MODE_PRIVATE);

        // A device with no stored count starts with no shift of T4.
        int lateEarlyCount = prefs.getInt(diaperComfortLevelManager.UUID.toLowerCase() + "_sta_lateearlycount", 0);//0 is the default value

        return lateEarlyCount;
    }


    /**
     * Reloads the count, then queries for the row matching the current location, gender and age;
     * the result arrives later in the callback, which decides which algorithm is active.
     */
    public void refreshThresholdInfo(){
        initLateEarlyCount();

        if (!SettingsManager.getInstance().useSTA){
            return;
        }

        final StatisticsTrainingAlgorithm theSTAAlgo = this;
        ParseQuery<ParseObject> query = ParseQuery.getQuery("sta_data");
        // With no connection found, the query reads only rows pinned to the local datastore by an
        // earlier successful fetch below.
        if (!InternetReachability.isInternetConnectionAvailable(1000)){
            query.fromLocalDatastore();
        }

        // This and the location check return early and leave the active algorithm unchanged.
        if (diaperComfortLevelManager.genderVal == null || diaperComfortLevelManager.ageVal == null){
            Log.d(TAG, "refreshThresholdInfo: Need gender or age val to get trained stats from server!");
            if (true == SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DebugAlgorithm)) {
                Toast.makeText(DiaperApplication.getInstance(), "refreshThresholdInfo: Need gender or age val to get trained stats from server!", Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (false == LocationManager.sharedInstance().hasValidLocation()){
            Log.d(TAG, "refreshThresholdInfo: Need location info to get trained stats from server!");
            if (true == SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DebugAlgorithm)) {
                Toast.makeText(DiaperApplication.getInstance(), "STA: refreshThresholdInfo: Need location info to get trained stats from server!", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // All five filters must match exactly, so each row covers one city, gender and age.
        query.whereEqualTo("country", LocationManager.sharedInstance().getCurrentLocation_Country());
        query.whereEqualTo("region", LocationManager.sharedInstance().getCurrentLocation_Region());
        query.whereEqualTo("city", LocationManager.sharedInstance().getCurrentLocation_City());
        query.whereEqualTo("gender", diaperComfortLevelManager.genderVal);
        query.whereEqualTo("age", diaperComfortLevelManager.ageVal);

        Log.d(TAG, "refreshThresholdInfo: Querying: " + LocationManager.sharedInstance().getCurrentLocation_Country() + " " + LocationManager.sharedInstance().getCurrentLocation_Region() + " " + LocationManager.sharedInstance().getCurrentLocation_City() + " " + diaperComfortLevelManager.genderVal + " " + diaperComfortLevelManager.ageVal);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> events, ParseException e) {
                if (e == null) {
                    Log.d(TAG, "Successfully retrieved events: " + events.size());
                    // Pinning keeps the rows for later offline queries; a failed pin only shows a
                    // toast and does not stop the rows from being used.
                    ParseObject.pinAllInBackground(events, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                Toast.makeText(DiaperApplication.getInstance(), "Events failed to save!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }

                // Also reached after a failed query that delivered no list, so any error falls
                // back to the fixed-method algorithm.
                if (events == null || events.size() <= 0) {
                    Log.e(TAG, "done: unable to get needed data, switching algorithm");
                    if (true == SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DebugAlgorithm)) {
                        Toast.makeText(DiaperApplication.getInstance(), "STA: done: unable to get sta data from server, switching to Fixed Method Algorithm", Toast.LENGTH_LONG).show();
                    }
                    diaperComfortLevelManager.switchAlgorithm(diaperComfortLevelManager.fmAlgo); //in case of any errors defaulting to FM algorithm
                } else {
                    // Rows are checked in turn: a stale or thin row returns from the callback,
                    // skipping later rows without switching, while each accepted row overwrites
                    // the averages, so the last accepted row wins.
                    for (ParseObject event : events) {
                        Date theLastUpdated = event.getUpdatedAt();
                        // Rows without an update time are skipped entirely.
                        if (theLastUpdated != null){
                            // The cut-off is now minus 14 days, so a row last updated 15 days ago
                            // falls before it and aborts.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(new Date());
                            calendar.add(Calendar.DATE, -14);
                            Date dateBeforeTwoWeeks = calendar.getTime();

                            if (dateBeforeTwoWeeks.compareTo(theLastUpdated) > 0){ //if lastUpdated is more than two weeks ago
                                Toast.makeText(DiaperApplication.getInstance(), "STA: done: Value of stored data is too old --- aborting algorithm use!", Toast.LENGTH_LONG).show();
                                Log.e(TAG, "STA: done: Value of stored data is too old --- aborting algorithm use!");
                                return;
                            }

                            Integer last_avg_t4_humidity_denominator = event.getInt("last_avg_t4_humidity_denominator");
                                // A count below MIN_READINGS_COUNT rejects the row, 0 (no readings,
                                // the default value) included.
                                if (last_avg_t4_humidity_denominator < MIN_READINGS_COUNT){
                                    if (true == SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DebugAlgorithm)) {
                                        Toast.makeText(DiaperApplication.getInstance(), "STA: done: Need more readings from sensors before we can use this data!", Toast.LENGTH_LONG).show();
                                    }
                                    Log.e(TAG, "STA: done: Need more readings from sensors before we can use this data!");
                                    return;
                                }

                            // These values take effect the next time setLevelSettings and
                            // needRebaseline run.
                            t4_avg_humidity = (float) event.getDouble("t4_avg_humidity");
                            baseline_avg_humidity = (float) event.getDouble("baseline_avg_humidity");

                            // Called once for each accepted row.
                            diaperComfortLevelManager.switchAlgorithm(theSTAAlgo);
                        }
                    }
                }
            }
        });
    }


    /**
     * Rebuilds levelSettings by stepping the server T4 with compounding 3% steps, one per unit of
     * mLateEarlyCount, and stopping before any step that would exceed 98 or come within 10 of the
     * manager's baseline.
     */
    public void setLevelSettings() {

        //Calculate the number of round-ups from the latest weighting value
        int lateEarlyWeightAbsValue = Math.abs(mLateEarlyCount);

        //take the t4 humidity level
        float originalLateHumidity = t4_avg_humidity;
        // This is the ±1 sign used for mLateEarlyCountUsed. A zero count gives 0f/0 = NaN, but
        // then the loop does not run, the value is never read and no step is used.
        float signum = (float) mLateEarlyCount / Math.abs(mLateEarlyCount);
        mLateEarlyCountUsed = 0;
        // Steps compound on the previous result: +2 on 60 gives 61.8, then 63.654.
        float tempFloat = originalLateHumidity;

        // A new object each time also drops keys such as lateEarlyCountUSED that
        // levelSettingsToJSON added to the previous one.
        levelSettings = new JSONObject();

        //do the iterative calculation
        //for every weighting value, move T4 by 3% of humidity:
        //    decrease for a negative count, increase for a positive count
        for (int i = 0; i < lateEarlyWeightAbsValue; i++) {
            if (mLateEarlyCount < 0) {
                tempFloat = tempFloat - (tempFloat * 0.03f);
            } else if (mLateEarlyCount > 0) {
                tempFloat = tempFloat + (tempFloat * 0.03f);
            }

            //do the check to make sure calculated humidity is not too low or high
            //check to make sure baseline is at least 10 different from t4
            if (tempFloat > 98.0f || (tempFloat - diaperComfortLevelManager.baselineHumidity()) < 10.0f) {
                // i steps were kept before this one, and signum restores their direction. E.g. T4
                // 42, baseline 30, count -3: step one gives 40.74 and is kept, step two gives
                // 39.52, only 9.52 above 30, so the used count becomes 1 * -1 = -1 and T4 stays
                // 40.74.
                mLateEarlyCountUsed = i * (int) signum;
                break;
            } else {
                originalLateHumidity = tempFloat;
                // Set on each kept step, so it equals the full count when every step fits.
                mLateEarlyCountUsed = mLateEarlyCount;
            }
        }

        try {
            // Both arrays use the manager's current baseline, not the server's baseline average.
            JSONArray realSettings = calculateRealSettings(diaperComfortLevelManager.baselineHumidity(), originalLateHumidity);
            levelSettings.put("settings", realSettings); //basically keeping the old one but calculated with the suggested weightings
            JSONArray originalRealSettings = calculateRealSettings(diaperComfortLevelManager.baselineHumidity(), t4_avg_humidity);
            levelSettings.put("originalLevelSettings", originalRealSettings);//to get back the original levelSettings
            levelSettings.put("lateEarlyCount", mLateEarlyCount);
        } catch (JSONException ex) {
            Log.e(TAG, "setLevelSettings: store settings" + ex.toString());
        }
    }

    /**
     * Builds four points from the baseline up to T4: the baseline, the midpoint, the point two
     * thirds of the way up, and T4; baseline 30 and T4 60 give 30, 45, 50, 60. Each temperature is
     * 0, and null is returned if building the JSON fails.
     */
    public JSONArray calculateRealSettings(float baselineHumidity, float t4Humidity) {
        float humidityDelta = t4Humidity - baselineHumidity;

        float startH = baselineHumidity;
        float middleH = t4Humidity - (humidityDelta / 3.0f);
        float middle2H = t4Humidity - (humidityDelta / 2.0f);
        float endH = t4Humidity;

        JSONArray realSettings;
        JSONObject startObj = new JSONObject();
        try {
            startObj.put("humidity", startH);
            startObj.put("temperature", 0);

            JSONObject middleObj = new JSONObject();
            middleObj.put("humidity", middle2H);
            middleObj.put("temperature", 0);

            JSONObject middleObj2 = new JSONObject();
            middleObj2.put("humidity", middleH);
            middleObj2.put("temperature", 0);

            JSONObject endObj = new JSONObject();
            endObj.put("humidity", endH);
            endObj.put("temperature", 0);

            realSettings = new JSONArray();
            // The half-way point goes before the two-thirds point, so the values ascend whenever
            // T4 is above the baseline.
            realSettings.put(startObj);
            realSettings.put(middleObj);
            realSettings.put(middleObj2);
            realSettings.put(endObj);
        } catch (JSONException ex) {
            Log.e(TAG, "calculateRealSettings: error " + ex.toString());
            return null;
        }

        return realSettings;
    }

    /**
     * Maps one reading to the highest point it passes and stores that level in the manager as well
     * as returning it.
     */
    @Override
    public DiaperComfortLevel setAndReturnComfortLevel(float temperature, float humidity) {
        // Saved before the early return, so previousState is updated even while the baseline is
        // still forming.
        diaperComfortLevelManager.previousState = diaperComfortLevelManager.currentComfortLevel;

        // Until the baseline threshold is reached the reading is reported as LevelOne, but
        // currentComfortLevel is left as it was.
        if (!diaperComfortLevelManager.baseLineThresholdReached()){
            return DiaperComfortLevel.LevelOne;
        }

        diaperComfortLevelManager.currentComfortLevel = DiaperComfortLevel.LevelOne;

        // A zero baseline leaves the level at LevelOne without building any points.
        if (diaperComfortLevelManager.baselineHumidity() != 0) {
            // Points are rebuilt on every reading, so a changed manager baseline or count takes
            // effect at once.
            setLevelSettings();

            if (levelSettings != null) {
                JSONArray realSettings = null;

                try {
                    realSettings = (JSONArray) levelSettings.get("settings");
                } catch (JSONException ex) {
                    Log.d(TAG, "setAndReturnComfortLevel: get realSettings error: " + ex.toString());
                }

                for (int i = 0; i < realSettings.length(); i++) {
                    JSONObject humidityTempDict = null;

                    try {
                        humidityTempDict = (JSONObject) realSettings.get(i);
                    } catch (JSONException ex) {
                        Log.e(TAG, "setAndReturnComfortLevel: get humiditytempdict" + ex.toString());
                    }

                    // Points at index LevelMAX.value or above are never considered.
                    if (DiaperComfortLevel.LevelMAX.value <= i) {
                        break;
                    }

                    // If a point cannot be read these 100s remain, so only readings above 100 pass
                    // it.
                    float tE = 100.0f;
                    float hE = 100.0f;

                    try {
                        float h = (float) humidityTempDict.getDouble("humidity");
                        float t = (float) humidityTempDict.getDouble("temperature");

                        tE = t;
                        hE = h;
                    } catch (JSONException ex) {
                        Log.e(TAG, "setAndReturnComfortLevel: humiditytempdict get internals" + ex.toString());
                    }

                    // Both comparisons are strict and every temperature threshold is 0, so only a
                    // positive temperature can match; as points ascend, the last one passed wins.
                    // Points 30, 45, 50, 60 and humidity 52 give fromInt(2); humidity exactly 30
                    // passes none.
                    if (humidity > hE && temperature > tE) {

                        diaperComfortLevelManager.currentComfortLevel = DiaperComfortLevel.fromInt(i);

                    }
                }
            }
        }
        return diaperComfortLevelManager.currentComfortLevel;
    }


    /**
     * Builds a text dump of the count, the used count and each point's temperature and humidity,
     * with the fourth humidity marked by asterisks.
     */
    @Override
    public String printLevelSettings() {
        int lateEarlyCountPrinted = mLateEarlyCount;
        try {
            if (levelSettings == null) {
                return "" + " invalid level settings info";
            }
            // lateEarlyCountUSED is written only by levelSettingsToJSON and is lost whenever
            // setLevelSettings replaces the object.
            lateEarlyCountPrinted = levelSettings.getInt("lateEarlyCountUSED");
        }catch(JSONException ex){
            // keep the current count when no used count is stored
        }
        String result = "";
        result += "lateEarlyValue: " + mLateEarlyCount + "\n";
        result += "USEDlateEarlyValue: " + lateEarlyCountPrinted + "\n";

        // Thresholds are listed only once the baseline threshold is reached and they are built.
        if (diaperComfortLevelManager.baseLineThresholdReached() && levelSettings.has("settings")) {
            JSONArray realSettings = null;

            try {
                realSettings = (JSONArray) levelSettings.get("settings");
            } catch (JSONException ex) {
                Log.d(TAG, "setAndReturnComfortLevel: get realSettings error: " + ex.toString());
            }

            for (int i = 0; i < realSettings.length(); i++) {
                JSONObject humidityTempDict = null;

                try {
                    humidityTempDict = (JSONObject) realSettings.get(i);
                } catch (JSONException ex) {
                    Log.e(TAG, "setAndReturnComfortLevel: get humiditytempdict" + ex.toString());
                }

                if (DiaperComfortLevel.LevelMAX.value <= i) {
                    break;
                }

                float tE = 100.0f;
                float hE = 100.0f;

                try {
                    float h = (float) humidityTempDict.getDouble("humidity");
                    float t = (float) humidityTempDict.getDouble("temperature");

                    tE = t;
                    hE = h;
                } catch (JSONException ex) {
                    Log.e(TAG, "setAndReturnComfortLevel: humiditytempdict get internals" + ex.toString());
                }

                result += "T" + (i+1) + ": " + tE;
                String result2 = " H"+(i+1)+": " + hE + "\n";
                // Index 3 is the T4 point, the one the late/early count shifts.
                if (i == 3) {//4th humidity
                    result2 = " ***H"+(i+1)+": " + hE + "*** " + "\n";
                }
                result += result2;
            }
        }else{
            result += "Not finished setting threshold";
        }
        return result;
    }

    /**
     * Adds the algorithm name and both counts to levelSettings itself and returns it as text;
     * these keys stay until the next setLevelSettings.
     */
    @Override
    public String levelSettingsToJSON() {
        // Returned only when building the JSON fails.
        String result = "UNABLE TO GET VALUE";
        try {
            if (levelSettings == null) {
                // The created object has all-zero original points but no "settings" array and is
                // kept, so needRebaseline then returns its error message.
                levelSettings = new JSONObject();

                JSONArray realSettings = calculateRealSettings(0f, 0f);
                levelSettings.put("originalLevelSettings", realSettings);
            }
            levelSettings.put("algorithm", algoTitle);
            levelSettings.put("lateEarlyCount", mLateEarlyCount);
            levelSettings.put("lateEarlyCountUSED", mLateEarlyCountUsed);


            result = levelSettings.toString();
        }catch (JSONException ex){
            Log.e(TAG, "levelSettingsToJSON: " + ex.toString());
        }
        return result;
    }
}
