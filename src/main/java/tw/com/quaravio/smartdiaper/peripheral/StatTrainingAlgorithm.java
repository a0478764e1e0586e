/*
 * Derives four humidity thresholds spanning from the sensor's baseline average up to a trained T4
 * humidity fetched from Parse, shifted by a user-adjusted count of 3% steps that is saved per
 * sensor in SharedPreferences. refreshThresholds queries trained statistics for the sensor's
 * location, gender and age and, when a recent, well-sampled row arrives, makes itself the
 * manager's current algorithm. buildLevelSettings rebuilds levelSettings during measure and on
 * every count change, and needRebaseline judges the resulting baseline against the server's. It
 * reads the manager's averages, uuid, age and gender directly and writes its previousLevel and
 * currentLevel.
 */
package tw.com.quaravio.smartdiaper.peripheral;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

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

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.util.NetworkUtils;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

public class StatTrainingAlgorithm extends AlgorithmBase {

	int minReadingsCount = 50; // minimum number of readings behind the server stats before they are used
	String tag = "StatTrainingAlgorithm";

	JSONObject levelSettings = null;// the settings determined by the algorithm
	JSONObject savedSettings = null;

	float t4AverageHumidity = 0f; // trained T4 humidity from the server
	float baselineHumidity = 0f; // trained baseline humidity from the server
	int lateEarlyCount = 0; // requested number of 3% steps applied to the T4 humidity;
							// negative values move it down, positive values move it up

	int lateEarlyCountUsed = lateEarlyCount; // number of steps actually applied, since steps
							// past the humidity limits are discarded

	StatTrainingAlgorithm(ComfortLevelManager s) {

		// Demo mode is checked after debug mode, so it wins: 1 reading instead of 15, with 50 as
		// the default.
		if (SettingsManager.debugEnabled) {
			minReadingsCount = 15;
			Log.d(tag, "StatisticsTrainingAlgorithm: MIN_READINGS_COUNT = " + minReadingsCount);
		}
		title = "StatisticsTrainingAlgorithm";
		if (SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.DemoMode) == true) {
			minReadingsCount = 1;
		}

		this.sensor = s;

		// Needs sensor to be set first, since the saved count is keyed by sensor.uuid.
		loadLateEarlyCount();
	}

	/**
	 * Lists the requested and applied counts, then each threshold as "T<n>: temperature H<n>:
	 * humidity", with the fourth humidity wrapped in asterisks; thresholds appear only once the
	 * sensor has a full window.
	 */
	@Override
	public String printLevelSettings() {
		int lateEarlyUseds = lateEarlyCount;
		String s = "";

		if (levelSettings == null) {
			s += " invalid level settings info";
		} else {
			try {
				// "lateEarlyCountUSED" is written only by levelSettingsToJSON, so until that runs the
				// requested count is shown.
				lateEarlyUseds = levelSettings.getInt("lateEarlyCountUSED");
			} catch (JSONException e) {
				// keep the requested count
			}

			s += "lateEarlyValue: " + lateEarlyCount + "\n";
			s += "USEDlateEarlyValue: " + lateEarlyUseds + "\n";

			if (sensor.hasEnoughReadings() && levelSettings.has("settings")) {
				JSONArray realSettings = null;
				JSONObject dict;
				float H;
				float T;
				try {
					realSettings = (JSONArray) levelSettings.get("settings");
				} catch (JSONException e) {
					Log.d(tag, "setAndReturnComfortLevel: get realSettings error: " + e.toString());
				}

				for (int i = 0; i < realSettings.length(); i++) {
					dict = null;
					try {
						dict = (JSONObject) realSettings.get(i);
					} catch (JSONException de) {
						Log.e(tag, "setAndReturnComfortLevel: get humiditytempdict" + de.toString());
					}

					// break when too many boundaries recorded; shouldn't happen
					if (ComfortLevel.LevelMAX.getCode() <= i) {
						break;
					}

					H = 100;
					T = 100;
					try {
						H = (float) dict.getDouble("humidity");
						T = (float) dict.getDouble("temperature");
					} catch (JSONException je) {
						Log.e(tag, "setAndReturnComfortLevel: humiditytempdict get internals" + je.toString());
					}
					s += "T" + (i + 1) + ": " + T;
					if (i == 3) {
						s += " ***H" + (i + 1) + ": " + H + "*** " + "\n";
					} else {
						s += " H" + (i + 1) + ": " + H + "\n";
					}
				}

			} else {
				s += "Not finished setting threshold";
			}
		}
		return s;
	}

	/**
	 * Returns LevelOne until the sensor has a full window, or while its average is 0. Otherwise it
	 * rebuilds the thresholds from the current average and returns the code of the highest
	 * threshold both of whose values are strictly exceeded. Example: with humidity thresholds 40,
	 * 55, 60, 70 at temperature 0, a reading of humidity 58 and temperature 30 passes indices 0
	 * and 1, giving LevelTwo; passing only the first gives LevelOne, the same as passing none. A
	 * temperature of 0 or less never passes.
	 */
	@Override
	public ComfortLevel measure(float temperature, float humidity) {
		sensor.previousLevel = sensor.currentLevel;

		if (!sensor.hasEnoughReadings()) {
			return ComfortLevel.LevelOne;
		}

		// Reset before the scan, so a reading that passes no threshold reads LevelOne.
		sensor.currentLevel = ComfortLevel.LevelOne;
		if (sensor.getAverageHumidity() != 0) {
			buildLevelSettings(); // rebuild levels

			if (levelSettings != null) {
				JSONArray realSettings = null;
				JSONObject dict;
				try {
					realSettings = (JSONArray) levelSettings.get("settings");
				} catch (JSONException e) {
					Log.d(tag, "setAndReturnComfortLevel: get realSettings error: " + e.toString());
				}

				for (int i = 0; i < realSettings.length(); i++) {

					dict = null;
					try {
						dict = (JSONObject) realSettings.get(i);
					} catch (JSONException de) {
						Log.e(tag, "setAndReturnComfortLevel: get humiditytempdict" + de.toString());
					}

					// break when too many boundaries recorded; shouldn't happen
					if (ComfortLevel.LevelMAX.getCode() <= i) {
						break;
					}

					float H = 100;
					float T = 100;
					try {
						H = (float) dict.getDouble("humidity");
						T = (float) dict.getDouble("temperature");
					} catch (JSONException je) {
						Log.e(tag, "setAndReturnComfortLevel: humiditytempdict get internals" + je.toString());
					}

					if (humidity > H && temperature > T) {
						sensor.currentLevel = ComfortLevel.fromCode(i);
					}
				}
			}
		}

		return sensor.currentLevel;
	}

	@Override
	public void setLateEarlyCount(int level) {
		lateEarlyCount = level;
		// Saved before the rebuild, so the count survives a restart.
		saveLateEarlyCount(lateEarlyCount);
		Log.d(tag,"setThresholdWeight: mLateEarlyCount = " + lateEarlyCount);
		buildLevelSettings(); 
	}

	@Override
	public void adjustLateEarlyCount(boolean decrement) {
		// True lowers the count by one, moving T4 down; false raises it by one.
		int delta = 1;
		if (decrement) {
			delta = delta * -1;
		}
		lateEarlyCount += delta;
		saveLateEarlyCount(lateEarlyCount);
		Log.d(tag,"modifyLevelSettingsThresholds: mLateEarlyCount = " + lateEarlyCount);
		buildLevelSettings();
	}

	@Override
	public int getLateEarlyCount() {
		return this.lateEarlyCount;
	}

	/**
	 * Orders the humidities ascending: min, halfway, two-thirds of the way, max, all with
	 * temperature 0. Example: 40 and 70 give 40, 55, 60, 70. A JSONException, which org.json
	 * raises for NaN or infinite numbers, yields null.
	 */
	public JSONArray calculateRealSettings(float mMinValue, float mMaxValue) {

		float mMidValue1 = mMaxValue - (mMaxValue - mMinValue)/3;
		float mMidValue = mMaxValue - (mMaxValue - mMinValue)/2;

		JSONObject object1 = new JSONObject();
		JSONObject object2 = new JSONObject();
		JSONObject object3 = new JSONObject();
		JSONObject object4 = new JSONObject();

		JSONArray array = null;
		try {
			object1.put("humidity", mMinValue);
			object1.put("temperature", 0);
			object2.put("humidity", mMidValue);
			object2.put("temperature", 0);
			object3.put("humidity", mMidValue1);
			object3.put("temperature", 0);
			object4.put("humidity", mMaxValue);
			object4.put("temperature", 0);

			array = new JSONArray();
			array.put(object1);
			array.put(object2);
			array.put(object3);
			array.put(object4);

		} catch (JSONException e) {
			Log.e(tag, "calculateRealSettings: error " + e.toString());
			array = null;
		}

		return array;
	}

	/**
	 * Counts live in a private preferences file, under the lowercased uuid plus a suffix, so each
	 * sensor keeps its own; readSavedLateEarlyCount uses the same file and key, and commit writes
	 * synchronously.
	 */
	public void saveLateEarlyCount(int count) {
		SharedPreferences settings = DiaperApplication
				.getInstance()
				.getAppContext()
				.getSharedPreferences(
						"com.tw.bigdata.smartdiaper.stattrainingalgorithm",
						android.content.Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(sensor.uuid.toLowerCase() +"_sta_lateearlycount", count);

		editor.commit();
	}
	
	/**
	 * Requires the first threshold, which buildLevelSettings takes from the sensor's average, to
	 * be within 12% of the server baseline. Example: a baseline of 50 accepts 44 to 56, and 57
	 * returns a reason. With no settings yet there is no rebaseline; unreadable settings return a
	 * reason, which the manager counts as a failure.
	 */
	@Override
	public String needRebaseline() {
		if ( levelSettings == null ) {
			return null;
		}

		float t1H = 0.0f;
		float t4H = 0.0f;
		try {
			JSONArray levelSettingsTempArray = levelSettings.getJSONArray("settings");
			JSONObject t1Object = (JSONObject)levelSettingsTempArray.get(0);
			JSONObject t4Object = (JSONObject)levelSettingsTempArray.get(3);

			t4H = (float) t4Object.getDouble("humidity");
			t1H = (float) t1Object.getDouble("humidity");

		} catch (JSONException e){
			Log.e(tag, "needRebaseline: " + e.toString());

			return "Unable to get t1 and t4 humidity from levelsettings!";
		}

		if ( t1H > baselineHumidity + (baselineHumidity * 0.12) ||
				t1H < baselineHumidity - (baselineHumidity * 0.12) ) {
			return title + ": humidity baseline " + t1H + " is less than or more than 12% of avg baseline, which is :" + baselineHumidity;
		}

		return null;
	}

	/**
	 * Mutates levelSettings. When there are none yet, it creates an object holding only
	 * originalLevelSettings built from (0, 0), that is, four zero thresholds. In every case it
	 * adds the title and both counts, which printLevelSettings later reads.
	 */
	@Override
	public String levelSettingsToJSON() {
		String s = "";
		try {
			if ( levelSettings == null ) {
				levelSettings = new JSONObject();
				JSONArray realSettings = this.calculateRealSettings(0, 0);
				levelSettings.put("originalLevelSettings", realSettings);
			}

			levelSettings.put("algorithm", title);
			levelSettings.put("lateEarlyCount", lateEarlyCount);
			levelSettings.put("lateEarlyCountUSED", lateEarlyCountUsed);

			s = levelSettings.toString();

		} catch (JSONException e) {
			Log.e(tag, "levelSettingsToJSON: " + e.toString());
			s = "UNABLE TO GET VALUE";
		}

		return s;
	}

	public void loadLateEarlyCount() {

		lateEarlyCount = readSavedLateEarlyCount();

		Log.d(tag,"mLateEarlyCount = " + lateEarlyCount);
	}

	public int readSavedLateEarlyCount() {
		int count = 0;
		SharedPreferences settings = DiaperApplication.getInstance().getAppContext().getSharedPreferences("com.tw.bigdata.smartdiaper.stattrainingalgorithm",
				android.content.Context.MODE_PRIVATE);

		// An absent entry reads as 0.
		count = settings.getInt(sensor.uuid.toLowerCase() + "_sta_lateearlycount", 0 );

		return count;
	}


	/**
	 * Preconditions are checked in order: SettingsManager.loaded, then age and gender, then an
	 * up-to-date location. Any failure returns without querying and leaves the current algorithm
	 * in place. The query filters sta_data rows on country, region, city, gender and age, and
	 * reads the local datastore when the host check fails.
	 */
	public void refreshThresholds() {
		loadLateEarlyCount();

		if(SettingsManager.getInstance().loaded == false){
			return;
		}
		ParseQuery<ParseObject> dataQuery = ParseQuery.getQuery("sta_data");
		if (!NetworkUtils.isHostReachable(1000)) {
			dataQuery.fromLocalDatastore();
		}

		if ( sensor.gender == null || sensor.age == null ) {
			Log.d(tag, "refreshThresholdInfo: Need gender or age val to get trained stats from server!");
			if (true == SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.DebugAlgorithm)) {
				Toast.makeText(DiaperApplication.getInstance(), "refreshThresholdInfo: Need gender or age val to get trained stats from server!", Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (LocationManager.getInstance().isUpToDate() == false) {
			Log.d(tag, "refreshThresholdInfo: Need location info to get trained stats from server!");
			if (true == SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.DebugAlgorithm)) {
				Toast.makeText(DiaperApplication.getInstance(), "STA: refreshThresholdInfo: Need location info to get trained stats from server!", Toast.LENGTH_LONG).show();
			}
			return;
		}

		dataQuery.whereEqualTo("country", LocationManager.getInstance().getCountry());
		dataQuery.whereEqualTo("region", LocationManager.getInstance().getRegion());
		dataQuery.whereEqualTo("city", LocationManager.getInstance().getCity());

		dataQuery.whereEqualTo("gender", sensor.gender);
		dataQuery.whereEqualTo("age", sensor.age);

		Log.d(tag, "refreshThresholdInfo: Querying: " + LocationManager.getInstance().getCountry() + " " + LocationManager.getInstance().getRegion() + " "
				+ LocationManager.getInstance().getCity() + " " + sensor.gender + " " + sensor.age);

		final StatTrainingAlgorithm self = this;

		dataQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> results, ParseException e) {

				if (e == null) {
					Log.d(tag, "Successfully retrieved events: " + results.size());

					// Pinning stores the rows in the local datastore, which the offline branch
					// queries later.
					ParseObject.pinAllInBackground(results, new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if ( e != null ) {
								Toast.makeText(DiaperApplication.getInstance(), "Events failed to save!", Toast.LENGTH_LONG).show();
							}
						}
					});

				}

				// Rows are checked in turn. One updated more than 14 days ago, or with a reading
				// count below minReadingsCount, stops the rest. Each accepted row sets the trained
				// values and switches to this algorithm, so the last accepted row's values remain.
				// No rows, including a null list, falls back to the fixed algorithm.
				if ((results != null) && (results.size() > 0)) {

					Date updatedAt;
					for (ParseObject parseObject : results) {
						// Rows without updatedAt are skipped.
						updatedAt = parseObject.getUpdatedAt();
						if (updatedAt != null) {
							Calendar horizonDate = Calendar.getInstance();
							horizonDate.setTime(new Date());
							horizonDate.add(Calendar.DAY_OF_MONTH, -14);

							if (horizonDate.getTime().compareTo(updatedAt) > 0) {
								Toast.makeText(DiaperApplication.getInstance(), "STA: done: Value of stored data is too old --- aborting algorithm use!", Toast.LENGTH_LONG).show();
								Log.e(tag, "STA: done: Value of stored data is too old --- aborting algorithm use!");
								return;
							}

							Integer num = parseObject.getInt("last_avg_t4_humidity_denominator");
							// A record with a reading count below minReadingsCount, 0 (the default)
							// included, stops processing.
							if (num < minReadingsCount) {
								if (true == SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.DebugAlgorithm)) {
									Toast.makeText(DiaperApplication.getInstance(), "STA: done: Need more readings from sensors before we can use this data!", Toast.LENGTH_LONG).show();
								}
								Log.e(tag, "STA: done: Need more readings from sensors before we can use this data!");
								return;
							}

							t4AverageHumidity = (float) parseObject.getDouble("t4_avg_humidity");
							baselineHumidity = (float) parseObject.getDouble("baseline_avg_humidity");

							// switchAlgorithm rebaselines, so the new thresholds take effect only
							// after a fresh window.
							sensor.switchAlgorithm(self);

						}
					}

				}
				else{
					Log.e(tag, "done: unable to get needed data, switching algorithm");
					if (true == SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.DebugAlgorithm)) {
						Toast.makeText(DiaperApplication.getInstance(), "STA: done: unable to get sta data from server, switching to Fixed Method Algorithm", Toast.LENGTH_LONG).show();
					}
					sensor.switchAlgorithm(sensor.settingsAlgorithm);
				}
			}
		});

	}

	/**
	 * buildLevelSettings - builds the four levels from the average humidity and the T4 humidity,
	 * shifted by lateEarlyCount steps of 3%
	 */
	public void buildLevelSettings() {

		float T1H = sensor.getAverageHumidity();
		float T4H = t4AverageHumidity;
		float maxT4Incr = 0.03f;   		// step size - 3%
		float strideH = T4H;			// start at the T4 humidity

		// Holds plus or minus 1, the sign of lateEarlyCount; it goes unused when the count is 0,
		// because the loop does not run.
		float nChgF = (float)lateEarlyCount / Math.abs(lateEarlyCount);
		lateEarlyCountUsed = 0;

		// Replaced wholesale, which drops any counts levelSettingsToJSON had added.
		levelSettings = new JSONObject();

		// Example: average 40, T4 70, count 2 steps to 72.1 and then 74.263, both accepted, so the
		// count used is 2 and T4H is 74.263. Average 60, T4 72, count -3: the first step gives
		// 69.84, within 10 of 60, so the loop stops at i 0 with a count used of 0 and T4H
		// unchanged. T4 95, count 5: 97.85 passes, but 100.79 exceeds 98, so the count used is 1.
		for ( int i = 0; i < Math.abs(lateEarlyCount);i++ ) {
			// move T4 by 3% per step; stop once it passes 98% or comes within 10 of the average humidity

			if ( lateEarlyCount < 0 ) {
				strideH -= (maxT4Incr * strideH);
			} else if ( lateEarlyCount > 0 ) {
				strideH += (maxT4Incr * strideH);
			}

			if ( (strideH > 98.0f) || (strideH - sensor.getAverageHumidity() < 10)) {
				lateEarlyCountUsed = i*(int)nChgF;
				break;
			} else {
				lateEarlyCountUsed = lateEarlyCount;
				T4H = strideH;
			}
		}

		// settings holds the shifted thresholds, and originalLevelSettings holds the unshifted
		// ones built from the server's T4.
		try {
			JSONArray realSettings = calculateRealSettings(T1H, T4H);
			levelSettings.put("settings",realSettings);

			JSONArray originalRealSettings = calculateRealSettings(T1H, t4AverageHumidity);
			levelSettings.put("originalLevelSettings",originalRealSettings);

			levelSettings.put("lateEarlyCount",lateEarlyCount);
		} catch (JSONException e) {
			Log.e(tag, "setLevelSettings: store settings" + e.toString());
		}
	}

}
