package com.lorravan.smartdiaper.data.local.model;

/**
 * Humidity and temperature are stored as whole numbers.
 */
public class DailyRecord {
	private int humidity;
	private int temperature;

	public int getAngle() {
		return humidity;
	}

	public void setAngle(int value) {
		this.humidity = value;
	}

	public int getType() {
		return temperature;
	}

	public void setType(int value) {
		this.temperature = value;
	}
	
	public enum ChangeType{
		NULL,
		DIAPER,
		SOILAGE
	}
}
