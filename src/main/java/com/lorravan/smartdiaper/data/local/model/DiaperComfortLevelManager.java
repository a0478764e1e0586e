/*
 * Decides the comfort level for one sensor identifier by passing each temperature and humidity
 * reading to the active algorithm, either fixed-threshold or statistics-training. After each reset
 * it ignores readings for a waiting window, then sums readings into a humidity and temperature
 * baseline. Once ten humidity readings are in, checkToRebaseline judges the baseline and restarts
 * collection through performRebaseline if needed. Repeated failures under the statistics algorithm
 * fall back to the fixed one, and a level held at three too long is raised to four. The baseline
 * sums, timers and rebaselineCount are shared by these paths.
 */
package com.lorravan.smartdiaper.data.local.model;

import android.util.Log;
import android.widget.Toast;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.bt.PeripheralsManager;
import com.lorravan.smartdiaper.util.EventsManager;
import com.lorravan.smartdiaper.util.SettingsManager;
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

/********************************************
 * Description: responsible for deciding the current level (feeling) of the diaper --
 * e.g. comfortable/wettish/getreadytochange/atriskofleak
 *
 **********************************************/




public class DiaperComfortLevelManager
{
    /**
     * Placeholder until an identifier is set; performRebaseline looks up the peripheral by this
     * value.
     */
    String UUID = "xxx";
    private static String TAG = "DiaperComfortLevelManager";
    /**
     * Outside demo mode, readings are ignored for this long after each reset.
     */
    public final int  AFTER_DIAPER_CHANGE_TIME_DURATION = 2 * 60 ; //2 mins in seconds
    /**
     * Readings arriving before this instant are dropped; the constructor's rebaseline sets it
     * before any reading can arrive.
     */
    Date resetThresholdNextTime = null;
    int humidityCount = 0;
    float humiditySum = 0;
    int temperatureCountForBaseline = 0;
    float temperatureSumForBaseline = 0;
    int thresholdReadingsCountLimit = 10; //number of readings that make up a baseline
    int temperatureCountForAverage = 0;
    float temperatureSumForAverage = 0;

    /**
     * Counts consecutive rebaselines ordered by checkToRebaseline; it is cleared when a check
     * passes or the algorithm switches.
     */
    public int rebaselineCount = 0;
    public void resetReBaselineCount() {
        rebaselineCount = 0;
    }


    FixedMethodAlgorithm fmAlgo = null;
    StatisticsTrainingAlgorithm statTrainAlgo = null;
    AlgorithmProtocol currentAlgo = null;

    public String getUUID() {
        return UUID;
    }

    /**
     * Resets the late/early counts of each algorithm that already exists; during construction both
     * are still null, so nothing is reset there.
     */
    public void setUUID(String UUID) {

        this.UUID = UUID;
        Log.d(TAG, "setUUID: UUID set to " + UUID);
        if (fmAlgo != null) {
            fmAlgo.initLateEarlyCount();
        }
        if (statTrainAlgo != null) {
            statTrainAlgo.initLateEarlyCount();
        }
    }

    /**
     * Mean of the readings gathered for the average, or 0 when there are none: a sum of 72 over 2
     * readings gives 36.
     */
    public float averageTemperature() {
        if (temperatureCountForAverage == 0)   return 0.0f;

        return (temperatureSumForAverage) / (float)temperatureCountForAverage;
    }

    public void resetAverageTemperatureData() {
        temperatureCountForAverage = 0;
        temperatureSumForAverage = 0;
        average_temperature_rebaseline_occurred = 0;
    }

    /**
     * Mean of the accepted humidity readings, or 0 with none; for example, 10 readings summing to
     * 950 give 95, which checkToRebaseline rejects for being above 90.
     */
    public float baselineHumidity()
    {
        if (humidityCount == 0)  return 0.0f;

        return humiditySum / (float)humidityCount;
    }

    public float baselineTemperature()
    {
        if (temperatureCountForBaseline == 0)   return 0.0f;

        return  (temperatureSumForBaseline) / (float)temperatureCountForBaseline;
    }


    Long t3StartTime = null;

    DiaperComfortLevel previousState = DiaperComfortLevel.LevelOne;
    DiaperComfortLevel currentComfortLevel = DiaperComfortLevel.LevelOne;

    /**
     * Seconds spent in level three before setAndReturnState escalates to level four; the
     * constructor sets 10 in demo mode.
     */
    int t3AlertDurationInSeconds = 60 * 60; //default 1 hr



    /**
     * The fixed algorithm becomes current before the statistics algorithm exists, and
     * switchAlgorithm already runs a rebaseline; the final resetThresholdValues restarts the
     * waiting window and baseline once more.
     */
    public DiaperComfortLevelManager(String newUUID, int newAge, String newGender) {

        setUUID(newUUID);

        if (SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DemoMode)) {
            t3AlertDurationInSeconds = 10;
        } else {
            t3AlertDurationInSeconds = 60 * 60;
        }

        fmAlgo = new FixedMethodAlgorithm(generateFixedAlgorithmDefaultSettings(), this);

        switchAlgorithm(fmAlgo);

        statTrainAlgo = new StatisticsTrainingAlgorithm(this);

        ageVal = newAge;
        genderVal = newGender;

        resetThresholdValues();
    }

    /**
     * Builds {"settings": [...]} with four entries whose humidity thresholds rise 100, 110, 115,
     * 120, with temperature 0 and all values stored as strings, for the fixed algorithm.
     */
    JSONObject generateFixedAlgorithmDefaultSettings() {

        JSONObject defaultSettingsJO = new JSONObject();

        JSONObject levelOne = new JSONObject();
        JSONObject levelTwo = new JSONObject();
        JSONObject levelThree = new JSONObject();
        JSONObject levelFour = new JSONObject();

        try {
            levelOne.put("humidity", "100");
            levelOne.put("temperature", "0");
            levelTwo.put("humidity", "110");
            levelTwo.put("temperature", "0");
            levelThree.put("humidity", "115");
            levelThree.put("temperature", "0");
            levelFour.put("humidity", "120");
            levelFour.put("temperature", "0");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(levelOne);
        jsonArray.put(levelTwo);
        jsonArray.put(levelThree);
        jsonArray.put(levelFour);

        try {
            defaultSettingsJO.put("settings", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return defaultSettingsJO;
    }

    public void locationInfoUpdated() {
        Log.d(TAG, "locationInfoUpdated: LocationManager location info updated");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("App_version");
        query.whereEqualTo("OperatingSystem", "Android");
        // The query runs in the background, so the callback fires after this method has returned.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> appVersions, ParseException e) {
                if (e == null) {
                    Log.d("appVersionInfo", "Retrieved " + appVersions.size() + " app versions");
                    for (ParseObject appVersion : appVersions) {
                        //hospital trial builds read their own flag
                        boolean useSTA = appVersion.getBoolean(SettingsManager.getInstance().IS_HOSPITAL_TRIAL_VERSION
                                ? "hospitalUseSTA" : "useSTA");
                        // Only a true flag has an effect: it turns useSTA on and refreshes the
                        // statistics thresholds, while rows with a false flag leave the setting as
                        // it was.
                        if (useSTA) {
                            SettingsManager.getInstance().useSTA = useSTA;
                            statTrainAlgo.refreshThresholdInfo();
                        }
                    }
                } else {
                    Log.d(TAG, "Error getting data from server: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The count is cleared before rebaselining, so the logged try number is 0, and the rebaseline
     * restarts baseline collection under the new algorithm.
     */
    void switchAlgorithm(AlgorithmProtocol algo) {
        currentAlgo = algo;
        Log.d(TAG, "DiaperComfortLevelManager: switching algorithm to " + algo.algoTitle);

        resetReBaselineCount();
        performRebaseline("switched algorithm to ." + algo.algoTitle);
    }

    /**
     * Up to eleven readings are summed, because counts 0 through 10 still pass the limit test, but
     * checkToRebaseline fires only when the count reaches exactly ten.
     */
    void addHumidityReading(float humidityToAdd)
    {
        //ignore readings until the waiting period after a reset has passed
        if (resetThresholdNextTime.compareTo(new Date()) > 0 ) {
            //do nothing!!

            return;

        }

        if (humidityCount <= thresholdReadingsCountLimit) {
            humiditySum += humidityToAdd;
            humidityCount++;
        }

        if (humidityCount == thresholdReadingsCountLimit) {
            checkToRebaseline();
        }
    }

    void addTemperatureReading(float temperatureToAdd)
    {
        //ignore readings until the waiting period after a reset has passed
        if (resetThresholdNextTime.compareTo(new Date()) > 0 ) {
            //do nothing!!

            return;

        }

        // Same waiting window and cap as humidity, but this path triggers no check.
        if (temperatureCountForBaseline <= thresholdReadingsCountLimit) {
            temperatureSumForBaseline += temperatureToAdd;
            temperatureCountForBaseline++;
        }
    }

    void checkToRebaseline() {
        fmAlgo.setLevelSettings();
        statTrainAlgo.setLevelSettings();

        // Under the statistics algorithm, two consecutive failed checks make the third one switch:
        // the failures raise the count to 1 and then 2, and the next check sees 2 and switches.
        // Under the fixed algorithm the count keeps rising and checking goes on.
        if (rebaselineCount >= 2) {
            //means baseline calculated twice consecutively
            //switch back to default algorithm

            if (currentAlgo.algoTitle.equals("StatisticsTrainingAlgorithm")) {
                switchAlgorithm(fmAlgo);
                resetReBaselineCount();
                if (SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DebugAlgorithm)) {
                    Toast.makeText(DiaperApplication.getInstance(), "Rebaselining failed, switched to " + currentAlgo.algoTitle, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
        String needRebaselineReason = null;
        // The range test runs only with a full baseline; a baseline humidity at or below 0 or
        // above 90 supplies the reason.
        if (baseLineThresholdReached()) {
            //we assert the baseline threashold is reached here. hence the check here.
            //else the calculation will be meaningless
            if (baselineHumidity() <= 0 || baselineHumidity() > 90) {
                //reset and restart the threshold state
                needRebaselineReason = "DiaperComfortLevelManager: baseline humidity: " + baselineHumidity() + " out of range";
            }
        }

        //the current algo is always asked; its reason is used if baseline humidity is not a problem
        String algoRebaselineReason = currentAlgo.needRebaseline();
        // The humidity reason takes priority, though needRebaseline is still called on the current
        // algorithm either way.
        if (needRebaselineReason == null) {
            needRebaselineReason = algoRebaselineReason;
        }

        if (needRebaselineReason != null) {
            rebaselineCount++;
            //rebaselineCount is used to check consecutive rebaselining,
            //so only increment in this function, not in performRebaseline
            performRebaseline(needRebaselineReason);
        } else {
            //reset rebaseline count
            resetReBaselineCount();
        }
    }

    public String getAlgoInfo() {

        return currentAlgo.algoTitle + "\n" + currentAlgo.printLevelSettings();
    }


    boolean baseLineThresholdReached() {
        return (humidityCount >= thresholdReadingsCountLimit);
    }

    public int getHumidityCount() {
        return humidityCount;
    }

    /**
     * Outside demo mode, readings are accepted again only 120 seconds from now; in demo mode they
     * are accepted immediately. rebaselineCount and the average-temperature data are left
     * untouched.
     */
    public void resetThresholdValues() {

        boolean isDemoMode = SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DemoMode);
        if (!isDemoMode) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.SECOND, AFTER_DIAPER_CHANGE_TIME_DURATION);
            resetThresholdNextTime = cal.getTime();
        } else {
            resetThresholdNextTime = new Date();
        }

        Log.d(TAG, "resetThresholdValues: Now: " + new Date() + " nextTime: " + resetThresholdNextTime);

        humidityCount = 0;
        humiditySum = 0;
        temperatureCountForBaseline = 0;
        temperatureSumForBaseline = 0;

        t3StartTime = null;
        currentComfortLevel = DiaperComfortLevel.LevelOne;
        previousState = DiaperComfortLevel.LevelOne;
    }

    public void setStatTrainingParams(String newUUID, int newAge, String newGender) {
        // Through setUUID, so the algorithms' late/early counts are those of this identifier.
        setUUID(newUUID);
        ageVal = newAge;
        genderVal = newGender;

        statTrainAlgo.refreshThresholdInfo();

        if (true == SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DebugAlgorithm)) {
            Toast.makeText(DiaperApplication.getInstance(), "setStatTrainingParams rebaseline due to changed sensor data", Toast.LENGTH_LONG).show();
        }
    }

    int average_temperature_rebaseline_occurred = 0;
    String genderVal = null;
    Integer ageVal = null;


    /**
     * previousState must be captured before the algorithm overwrites currentComfortLevel, because
     * the level-three timer compares the two.
     */
    DiaperComfortLevel setAndReturnState(float temperature, float humidity) {
        previousState = currentComfortLevel;

        //use current algo to decide state
        currentComfortLevel = currentAlgo.setAndReturnComfortLevel(temperature, humidity);

        //triggerring logic for t3 long wait
        if (previousState == DiaperComfortLevel.LevelTwo
                || (previousState.equals(DiaperComfortLevel.LevelOne) && currentComfortLevel == DiaperComfortLevel.LevelThree)) {
            // The timer restarts whenever the previous level was two, whatever the new one is, or
            // on a direct jump from one to three; while level three follows level three it keeps
            // running.
            Log.d(TAG, "setAndReturnComfortLevel: ENTERED t3 state");
            t3StartTime = System.currentTimeMillis();
        } else if (currentComfortLevel != DiaperComfortLevel.LevelThree) {
            Log.d(TAG, "setAndReturnComfortLevel: Not in t3 state");
            t3StartTime = null;
        }

        //check how long we have been in t3
        if (t3StartTime != null) {
            long miliseconds = System.currentTimeMillis() - t3StartTime;
            // Whole seconds are compared: with the 3600-second default, a reading 3600 or more
            // seconds after the start returns LevelFour and clears the timer. The next reading's
            // previousState is then LevelFour, so later level-three readings neither restart nor
            // clear the timer.
            if ((miliseconds / 1000) >= t3AlertDurationInSeconds) {
                //send warning notificaion
                Log.d(TAG, "setAndReturnComfortLevel: We have been in t3 state for one hour --- notification needed!");
                t3StartTime = null;
                currentComfortLevel = DiaperComfortLevel.LevelFour;//t4 level
            }
        }


        return currentComfortLevel;
    }

    /**
     * Delegates and then rebaselines, restarting the waiting window and baseline without changing
     * rebaselineCount.
     */
    public void setThresholdWeight(int newWeight) {

        currentAlgo.setThresholdWeight(newWeight);
        performRebaseline("DiaperComfortLevelManager: user adjusted settings");
    }

    public int getThresholdWeight() {
        return currentAlgo.getThresholdWeight();
    }

    public void modifyLevelSettingsThresholds(boolean isIncreaseWeight) {
        currentAlgo.modifyLevelSettingsThresholds(isIncreaseWeight);
        performRebaseline("DiaperComfortLevelManager: user adjusted settings");
    }

    public String levelSettingsToJSON() {
        return currentAlgo.levelSettingsToJSON();
    }

    /**
     * Baseline state is reset first, so it is cleared even when the method returns early below.
     */
    void performRebaseline(String reason) {
        resetThresholdValues();

        String rebaselineTry = " Rebaselining try # " + rebaselineCount;
        String resultReason = currentAlgo.algoTitle + ":" + rebaselineTry + "\nReason: " + reason;

        Log.d(TAG, "performRebaseline: reason = " + resultReason);

        if (true == SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DebugAlgorithm)) {
            Toast.makeText(DiaperApplication.getInstance(), resultReason, Toast.LENGTH_LONG).show();
        }

        if (PeripheralsManager.getInstance() == null) {
            Log.e(TAG, "performRebaseline: PeripheralsManager not instantiated yet! " );
            return;
        }



        // Reasons about the average temperature range are logged as events only when
        // average_temperature_rebaseline_occurred is 1; other reasons are always logged, provided
        // a peripheral matches this identifier.
        if (reason.contains("is outside avg temp range:")
                && average_temperature_rebaseline_occurred != 1) {
            return;
        } else {
            //log this as a notable event
            PeripheralManager peripheral = PeripheralsManager.getInstance().getItem(UUID);
            if (peripheral != null) {
                EventsManager.addEvent(peripheral, EventsManager.EventType.REBASELINE, resultReason);
            }
        }

    }
}
