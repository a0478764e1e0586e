/*
 * Turns one sensor's temperature and humidity readings into comfort levels. Readings are ignored
 * until nextCheckTime and then summed. The reading that brings the humidity count to
 * requiredReadings runs evaluateBaseline, which keeps the baseline, rebaselines (clearing the sums
 * and restarting the wait) or, after repeated failures, falls back from the statistics algorithm
 * to the fixed one. updateLevel delegates to currentAlgorithm and escalates a long LevelThree to
 * LevelFour. StatTrainingAlgorithm reads this object's averages, uuid, age and gender, and it also
 * writes previousLevel and currentLevel.
 */
package tw.com.quaravio.smartdiaper.peripheral;

import android.util.Log;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.bluetooth.PeripheralsManager;
import tw.com.quaravio.smartdiaper.util.EventLogger;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

// tracks a sensor's readings, comfort levels and threshold algorithms.
public class ComfortLevelManager {

    private static String logTag = "DiaperComfortLevelManager";

    FixedMethodAlgorithm settingsAlgorithm = null; // fixed method algorithm
    StatTrainingAlgorithm statAlgorithm = null; // statistics training algorithm
    AlgorithmBase currentAlgorithm = null; // current algorithm

    /**
     * Counts failed baseline evaluations in a row; once it reaches 2 under the statistics
     * algorithm, evaluateBaseline falls back, and a passing evaluation or any switch zeroes it.
     */
    public int rebaselineTries = 0; 

    public final int checkIntervalSeconds = 120; // seconds to wait before
                                                 // readings are collected
    Date nextCheckTime = null;

    /**
     * Sums and counts for the current collection window; resetThresholdValues zeroes them on every
     * rebaseline.
     */
    int humidityCount = 0; 
    float humiditySum = 0; 
    int temperatureCount = 0; 
    float temperatureSum = 0; 
    int requiredReadings = 10; 
    int lastCount = 0;
    float lastSum = 0;
    /**
     * performRebaseline logs an out-of-range reason to the event log only while this is exactly 1.
     */
    int outOfRangeCount = 0;
    /**
     * Epoch milliseconds when the timed LevelThree stretch began, or null when nothing is being
     * timed.
     */
    Long levelThreeSince = null;
    ComfortLevel previousLevel = ComfortLevel.LevelOne;
    ComfortLevel currentLevel = ComfortLevel.LevelOne;
    int notifyAfterSeconds = 3600;
    Integer age = null;
    String gender = null;
    /**
     * Serves as the peripheral address for event logging and, lowercased, as the prefix of the key
     * under which late/early counts are saved.
     */
    String uuid = "xxx";

    public ComfortLevelManager(String uuid, int age, String gender) {

        // setUuid runs while both algorithms are still null, so it only stores the uuid, which
        // StatTrainingAlgorithm's constructor then uses to load its saved count.
        this.setUuid(uuid);

        if (SettingsManager.getInstance().getBooleanSetting(
                SettingsManager.SettingKey.DemoMode)) {
            // In demo mode, 10 seconds of LevelThree is enough for escalation instead of an hour.
            notifyAfterSeconds = 10;
        }

        settingsAlgorithm = new FixedMethodAlgorithm(buildDefaultSettings(),this);
        switchAlgorithm(settingsAlgorithm);
        statAlgorithm = new StatTrainingAlgorithm(this);
        this.age = age;
        this.gender = gender;

        resetThresholdValues();

    }

    /**
     * The LevelThree timer restarts at now when the previous level was LevelTwo or the level
     * jumped from LevelOne to LevelThree; it is kept while the level stays LevelThree and cleared
     * otherwise. Once it is at least notifyAfterSeconds old, the result becomes LevelFour and the
     * timer is cleared. A following LevelThree leaves it cleared until an entry condition recurs.
     * Example: in demo mode, a LevelThree reading 10 seconds after the timer started returns
     * LevelFour.
     */
    ComfortLevel updateLevel(float temperature, float humidity) {

        previousLevel = currentLevel;

        currentLevel = currentAlgorithm.measure(temperature, humidity);

        if ((previousLevel == ComfortLevel.LevelTwo)
                || (previousLevel == ComfortLevel.LevelOne && currentLevel == ComfortLevel.LevelThree)) {
            Log.d(logTag, "setAndReturnComfortLevel: ENTERED t3 state");
            this.levelThreeSince = System.currentTimeMillis();
        } else {
            if (currentLevel != ComfortLevel.LevelThree) {
                Log.d(logTag, "setAndReturnComfortLevel: Not in t3 state");
                this.levelThreeSince = null;
            }
        }

        if (this.levelThreeSince != null) {
            long elapsed = (System.currentTimeMillis() - this.levelThreeSince) / 1000;
            if (elapsed >= notifyAfterSeconds) // we have been in the t3
                                               // state long enough
            {
                Log.d(logTag,
                        "setAndReturnComfortLevel: We have been in t3 state for one hour --- notification needed!");
                this.levelThreeSince = null;
                currentLevel = ComfortLevel.LevelFour;
            }
        }

        return currentLevel;
    }

    public void resetRebaselineTries() {
        this.rebaselineTries = 0;
    }

    /**
     * Readings before nextCheckTime are dropped. Counting continues while humidityCount is at most
     * requiredReadings, and evaluation runs only when the count lands exactly on requiredReadings,
     * so once per window; a rebaseline during evaluation resets the count to 0. nextCheckTime is
     * set by resetThresholdValues, which the constructor calls.
     */
    void recordHumidity(float humidity) {
        Date currentTime = new Date();

        if (nextCheckTime.compareTo(currentTime) <= 0) {
            if (humidityCount <= requiredReadings) {
                humiditySum += humidity;
                humidityCount++;
            }
            if (humidityCount == requiredReadings) {
                evaluateBaseline();
            }
        }
    }

    /**
     * Rebaselines after the change, discarding the readings collected so far.
     */
    public void setLateEarlyCount(int lateEarlyCount) {
        currentAlgorithm.setLateEarlyCount(lateEarlyCount);

        this.performRebaseline("DiaperComfortLevelManager: user adjusted settings");
    }

    /**
     * Each algorithm reloads the count saved under the new uuid; the null checks cover the call
     * from the constructor, which is made before the algorithms exist.
     */
    public void setUuid(String newUUID) {
        this.uuid = newUUID;

        Log.d(logTag, "setUUID: UUID set to " + newUUID);
        if (settingsAlgorithm != null) {
            settingsAlgorithm.loadLateEarlyCount();
        }

        if (statAlgorithm != null) {
            statAlgorithm.loadLateEarlyCount();
        }
    }

    /**
     * Age and gender are set before refreshThresholds because it filters the server query on them.
     * refreshThresholds returns early while SettingsManager.loaded is false, and its callback may
     * switch algorithms later.
     */
    public void setStatTrainingParams(String uuid, int age, String gender) {
        this.setUuid(uuid);
        this.age = age;
        this.gender = gender;
        this.statAlgorithm.refreshThresholds();

        if (true == SettingsManager.getInstance().getBooleanSetting(
                SettingsManager.SettingKey.DebugAlgorithm)) {
            Toast.makeText(
                    DiaperApplication.getInstance(),
                    "setStatTrainingParams rebaseline due to changed sensor data",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any switch, even to the algorithm already in use, zeroes rebaselineTries and starts a new
     * collection window.
     */
    void switchAlgorithm(AlgorithmBase newAlgorithm) {
        currentAlgorithm = newAlgorithm;
        Log.d(logTag, "DiaperComfortLevelManager: switching algorithm to "
                + currentAlgorithm.title);
        this.resetRebaselineTries();
        this.performRebaseline("switched algorithm to ."
                + currentAlgorithm.title);
    }

    public void adjustLateEarlyCount(boolean decrement) {
        currentAlgorithm.adjustLateEarlyCount(decrement);
        // we have to rebaseline
        this.performRebaseline("DiaperComfortLevelManager: user adjusted settings");
    }

    /**
     * Default fixed-algorithm levels: humidity 100, 110, 115 and 120, stored as strings, each with
     * temperature 0.
     */
    JSONObject buildDefaultSettings() {
        JSONObject defaultSettings = new JSONObject();

        JSONObject settings1 = new JSONObject();
        JSONObject settings2 = new JSONObject();
        JSONObject settings3 = new JSONObject();
        JSONObject settings4 = new JSONObject();

        try {
            settings1.put("humidity", "100");
            settings1.put("temperature", "0");

            settings2.put("humidity", "110");
            settings2.put("temperature", "0");

            settings3.put("humidity", "115");
            settings3.put("temperature", "0");

            settings4.put("humidity", "120");
            settings4.put("temperature", "0");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray arrayOfSetting = new JSONArray();

        arrayOfSetting.put(settings1);
        arrayOfSetting.put(settings2);
        arrayOfSetting.put(settings3);
        arrayOfSetting.put(settings4);

        try {
            defaultSettings.put("settings", arrayOfSetting);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return defaultSettings;

    }

    /**
     * Gated and capped like recordHumidity, but never triggers evaluation, which depends on the
     * humidity count alone.
     */
    void recordTemperature(float temperature) {
        Date currentTime = new Date();

        if (nextCheckTime.compareTo(currentTime) <= 0) {
            if (temperatureCount <= requiredReadings) {
                temperatureSum += temperature;
                temperatureCount++;
            }
        }
    }

    void performRebaseline(String reason) {

        // The reset comes first, so the sums and the wait restart even when PeripheralsManager is
        // not ready. The try count in the message is whatever callers have set; evaluateBaseline
        // increments it before calling.
        this.resetThresholdValues();

        reason = currentAlgorithm.title + ": Rebaselining try # "
                + this.rebaselineTries + "\nReason: " + reason;

        Log.d(logTag, "performRebaseline: reason = " + reason);
        if (true == SettingsManager.getInstance().getBooleanSetting(
                SettingsManager.SettingKey.DebugAlgorithm)) {
            Toast.makeText(DiaperApplication.getInstance(), reason,
                    Toast.LENGTH_LONG).show();
        }

        if (PeripheralsManager.getInstance() == null) {
            Log.e(logTag,
                    "performRebaseline: PeripheralsManager not instantiated yet! ");
            return;
        } else {

            // only log out-of-range values the first time they are established, to
            // reduce volume of database information
            if ((reason.contains("is outside avg temp range:") == false)
                    || (reason.contains("is outside avg temp range:") == true && this.outOfRangeCount == 1)) {
                // The event goes to the peripheral registered under this uuid; when none is found,
                // nothing is logged.
                PeripheralManager myPeripheral = PeripheralsManager
                        .getInstance().getPeripheralByAddress(this.uuid);
                if (myPeripheral != null) {
                    EventLogger.logEventWithComment(myPeripheral,
                            EventLogger.EventType.REBASELINE, reason);
                }
            }
        }
    }

    /**
     * refreshAppVersionInfo - reads the app version records for Android and
     * enables the statistics training algorithm when they allow it
     */
    public void refreshAppVersionInfo() {

        Log.d(logTag, "locationInfoUpdated: LocationManager location info updated");
        ParseQuery<ParseObject> appVersionQuery = ParseQuery.getQuery("App_version");
        appVersionQuery.whereEqualTo("OperatingSystem","Android");
        // Runs in the background. A row whose flag is true sets SettingsManager.loaded before
        // calling refreshThresholds, which otherwise returns without querying. False flags leave
        // loaded as it was, and a query error is only logged.
        appVersionQuery.findInBackground(new FindCallback<ParseObject>() {
            private ParseObject appVersion = null;

            @Override
            public void done(List<ParseObject> results, ParseException e) {

                if (e == null) {
                    Log.d("appVersionInfo", "Retrieved " + results.size()
                            + " app versions");

                    for (ParseObject parseObject : results) {
                        boolean osVersionRecord = false;

                        // With debugEnabled, the hospitalUseSTA column is read instead.
                        String use_STA_Setting = "useSTA";
                        if (SettingsManager.getInstance().debugEnabled) {
                            use_STA_Setting = "hospitalUseSTA";
                        }
                        osVersionRecord = parseObject
                                .getBoolean(use_STA_Setting);

                        if (osVersionRecord == true) {
                            SettingsManager.getInstance().loaded = osVersionRecord;
                            statAlgorithm.refreshThresholds();
                        }
                    }
                } else {
                    Log.d(logTag,
                            "Error getting data from server: " + e.getMessage());
                }

            }

        });
    }

    public void resetCounters() {
        lastCount = 0;
        lastSum = 0;
        outOfRangeCount = 0;
    }

    /**
     * Starts a new window: readings count from 120 seconds after now, or at once in demo mode.
     * Also clears the sums, the LevelThree timer and both levels, but keeps rebaselineTries so
     * that failures keep accumulating across rebaselines.
     */
    public void resetThresholdValues() {
        Date baseTime = null;
        boolean demoMode = SettingsManager.getInstance().getBooleanSetting(
                SettingsManager.SettingKey.DemoMode);

        if (demoMode == false) {
            baseTime = new Date();
            Calendar myCal = Calendar.getInstance();

            myCal.setTime(baseTime);
            myCal.add(Calendar.SECOND, this.checkIntervalSeconds);

            nextCheckTime = myCal.getTime();
        } else {
            nextCheckTime = new Date();
        }

        Log.d(logTag, "resetThresholdValues: Now: " + new Date()
                + " nextTime: " + nextCheckTime);
        humidityCount = 0;
        humiditySum = 0;
        temperatureCount = 0;
        temperatureSum = 0;

        levelThreeSince = null;
        currentLevel = ComfortLevel.LevelOne;
        previousLevel = ComfortLevel.LevelOne;
    }

    public float getAverageTemperature() {
        if (temperatureCount == 0) {
            return 0;
        }
        return temperatureSum / temperatureCount;
    }

    /**
     * Returns 0 with no readings; StatTrainingAlgorithm.measure treats an average of 0 as having
     * no baseline.
     */
    public float getAverageHumidity() {
        if (humidityCount == 0) {
            return 0;
        }
        return humiditySum / humidityCount;
    }

    boolean hasEnoughReadings() {
        if (humidityCount >= requiredReadings) {
            return true;
        }

        return false;
    }

    public int getHumidityCount() {
        return this.humidityCount;
    }

    /**
     * Both algorithms recompute from the new average before the checks. Under the statistics
     * algorithm with 2 or more failed tries, it falls back to the fixed one; under the fixed
     * algorithm the tries just keep rising. Otherwise, an average humidity outside (0, 90] takes
     * precedence over the algorithm's needRebaseline reason. Either failure increments the tries
     * and rebaselines, and a pass zeroes them. Example: averages of 95 in two windows leave tries
     * at 2, so the third evaluation switches.
     */
    void evaluateBaseline() {

        settingsAlgorithm.adjustThresholds();
        statAlgorithm.buildLevelSettings();

        if ((rebaselineTries >= 2)
                && (currentAlgorithm.title.equals("StatisticsTrainingAlgorithm"))) {

            // need to switch over to the Settings algorithm
            this.switchAlgorithm(settingsAlgorithm);
            this.resetRebaselineTries();

            if (true == SettingsManager.getInstance()
                    .getBooleanSetting(
                            SettingsManager.SettingKey.DebugAlgorithm)) {
                Toast.makeText(DiaperApplication.getInstance(),
                        "Rebaselining failed, switched to " + currentAlgorithm.title,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            String reason = null;

            if (this.hasEnoughReadings()) {
                // basic sanity check
                if ((this.getAverageHumidity() <= 0.0f)
                        || (this.getAverageHumidity() > 90)) {

                    reason = "DiaperComfortLevelManager: baseline humidity: "
                            + this.getAverageHumidity() + " out of range";
                }
            }

            String s = currentAlgorithm.needRebaseline();
            if (reason != null) {
                rebaselineTries++;
                performRebaseline(reason);
            } else if (s != null) {
                rebaselineTries++;
                performRebaseline(s);
            } else {
                this.resetRebaselineTries();
            }
        }
    }

    public int getLateEarlyCount() {
        return currentAlgorithm.getLateEarlyCount();
    }

    /**
     * Under StatTrainingAlgorithm, this also writes the algorithm title and both counts into its
     * levelSettings.
     */
    public String getSettingsJson() {

        return currentAlgorithm.levelSettingsToJSON();
    }

    public String getStatusSummary() {

        String str = currentAlgorithm.title + "\n"
                + currentAlgorithm.printLevelSettings();
        return str;
    }
}
