/*
 * Checks StatisticsTrainingAlgorithm's level thresholds without sensor traffic. baseline writes
 * the manager's humidity sum and count and the row's averages straight into their fields.
 * threshold reads a level's humidity from levelSettings, under "settings" once shifted and
 * "originalLevelSettings" unshifted.
 */
package com.lorravan.smartdiaper.data.local.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaThresholdsTest {

  private final DiaperComfortLevelManager manager = new DiaperComfortLevelManager("c0:ff:ee:00:00:01", 24, "F");
  private final StatisticsTrainingAlgorithm sta = manager.statTrainAlgo;

  /** A baseline of the given humidity from ten readings, and the sta_data row's averages. */
  private void baseline(float humidity, float t4, float rowBaseline) {
    manager.humiditySum = 10 * humidity;
    manager.humidityCount = 10;
    sta.t4_avg_humidity = t4;
    sta.baseline_avg_humidity = rowBaseline;
  }

  private float threshold(String key, int level) throws Exception {
    return (float) ((JSONArray) sta.levelSettings.get(key)).getJSONObject(level).getDouble("humidity");
  }

  @Test
  public void levelsRunFromTheBaselineToTheRowsT4AtHalfAndTwoThirdsOfTheWay() {
    baseline(40, 70, 40);
    // Baseline 40 and T4 70: half way is 55 and two thirds 60, so 54, 56, 61 and 71 fall on levels
    // one to four.
    assertEquals(DiaperComfortLevel.LevelOne, sta.setAndReturnComfortLevel(30, 54));
    assertEquals(DiaperComfortLevel.LevelTwo, sta.setAndReturnComfortLevel(30, 56));
    assertEquals(DiaperComfortLevel.LevelThree, sta.setAndReturnComfortLevel(30, 61));
    assertEquals(DiaperComfortLevel.LevelFour, sta.setAndReturnComfortLevel(30, 71));
    // No level without a temperature above 0.
    assertEquals(DiaperComfortLevel.LevelOne, sta.setAndReturnComfortLevel(0, 71));
  }

  @Test
  public void eachLateOrEarlyStepMovesT4ByThreePercentWithinTheLimits() throws Exception {
    baseline(40, 70, 40);
    sta.setThresholdWeight(-2);
    // Two early steps: 70 × 0.97² ≈ 65.86, while the unshifted T4 stays 70.
    assertEquals(70 * 0.97f * 0.97f, threshold("settings", 3), 0.01);
    assertEquals(70, threshold("originalLevelSettings", 3), 0.01);

    // Steps stop before T4 passes 98 % ...
    baseline(40, 95, 40);
    // One step gives 97.85; a second, ≈ 100.8, would pass 98, so one of the five is used.
    sta.setThresholdWeight(5);
    assertEquals(95 * 1.03f, threshold("settings", 3), 0.01);
    assertEquals(1, sta.mLateEarlyCountUsed);
    // ... or comes within 10 % of the baseline.
    baseline(40, 52, 40);
    sta.setThresholdWeight(-3);
    // 52 × 0.97 ≈ 50.4 is kept; a second step, ≈ 48.9, would fall under 40 + 10 = 50.
    assertEquals(52 * 0.97f, threshold("settings", 3), 0.01);
    assertEquals(-1, sta.mLateEarlyCountUsed);
  }

  @Test
  public void aBaselineMoreThanTwelvePercentFromTheRowsNeedsARebaseline() {
    // 44 is 10 % above the row's 40 and passes; 45 is 12.5 % above and fails.
    baseline(44, 70, 40);
    sta.setLevelSettings();
    assertNull(sta.needRebaseline());
    baseline(45, 70, 40);
    sta.setLevelSettings();
    assertNotNull(sta.needRebaseline());
  }
}
