/*
 * Holds a record's two whole numbers behind angle and type accessors that read and write the
 * fields directly with no range checks, plus the three-value ChangeType enum.
 */
package com.lorravan.smartdiaper.data.local.model;

/**
 * The angle and the event type of one clock record, as whole numbers (kept in the fields
 * humidity and temperature, the names its cached JSON uses).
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
