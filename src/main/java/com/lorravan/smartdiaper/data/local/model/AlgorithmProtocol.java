/*
 * Abstract base for the comfort-level algorithms that DiaperComfortLevelManager switches between:
 * it maps temperature and humidity readings to a DiaperComfortLevel and exposes thresholds for
 * adjustment, printing and JSON export.
 */
package com.lorravan.smartdiaper.data.local.model;

public abstract class AlgorithmProtocol {

    /**
     * The manager logs this title and compares it with "StatisticsTrainingAlgorithm" to tell which
     * algorithm is active.
     */
    String algoTitle = null;
    DiaperComfortLevelManager diaperComfortLevelManager = null;

    public abstract void setThresholdWeight(int newWeight);

    public abstract int getThresholdWeight();

    public abstract void modifyLevelSettingsThresholds(boolean isIncreaseWeight);

    public abstract String printLevelSettings();

    public abstract String levelSettingsToJSON();

    public abstract DiaperComfortLevel getCurrentComfortLevel();

    public abstract DiaperComfortLevel setAndReturnComfortLevel(float temperature,
                                                                float humidity);

    /**
     * The manager treats a non-null result as a rebaseline reason and null as no need.
     */
    public abstract String needRebaseline();


}
