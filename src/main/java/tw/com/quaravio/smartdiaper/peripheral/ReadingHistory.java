package tw.com.quaravio.smartdiaper.peripheral;

import java.util.ArrayList;

/**
 * Holds recent and baseline readings. The setters keep the list passed in, not a copy.
 */
public class ReadingHistory {
	ArrayList<SensorReading> recentReadings;
	ArrayList<SensorReading> baselineReadings;

	public ArrayList<SensorReading> getRecentReadings() {
		return recentReadings;
	}

	public void setRecentReadings(ArrayList<SensorReading> recentReadings) {
		this.recentReadings = recentReadings;
	}

	public ArrayList<SensorReading> getBaselineReadings() {
		return baselineReadings;
	}

	public void setBaselineReadings(ArrayList<SensorReading> readings) {
		this.baselineReadings = readings;
	}
}
