/*
 * Holds two lists of DailyRecord, recent and baseline; the setters store the given list references
 * and the getters return them, so callers share the same lists.
 */
package tw.com.quaravio.smartdiaper.peripheral;

import java.util.ArrayList;
import com.lorravan.smartdiaper.data.local.model.DailyRecord;

public class ReadingHistory {
	ArrayList<DailyRecord> recentReadings;
	ArrayList<DailyRecord> baselineReadings;

	public ArrayList<DailyRecord> getRecentReadings() {
		return recentReadings;
	}

	public void setRecentReadings(ArrayList<DailyRecord> recentReadings) {
		this.recentReadings = recentReadings;
	}

	public ArrayList<DailyRecord> getBaselineReadings() {
		return baselineReadings;
	}

	public void setBaselineReadings(ArrayList<DailyRecord> readings) {
		this.baselineReadings = readings;
	}
}
