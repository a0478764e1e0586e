/*
 * Holds one peripheral's profile and latest readings: identity, age and when it was set, sex,
 * humidity, temperature, battery, comfort level, threshold status and connection state. The
 * getters and setters read and write the fields directly, with no checks, so a Date passed in is
 * the same object the caller holds.
 */
package tw.com.quaravio.smartdiaper.peripheral;

import android.util.Log;

import java.util.Date;

public class PeripheralData {


	/**
	 * Starts at the code of ComfortLevel.LevelOne.
	 */
	int level = ComfortLevel.LevelOne.getCode();
	String uuid="UNKNOWN";
	String name="UNKNOWN";
	int age=0;
	int originalAge=0;
	String sex="M";
	double humidity=0;
	double temperature=0;
	int battery=0;
	/**
	 * The date fields default to new Date(0), the epoch, rather than null. So getAddedAt,
	 * getAgeSetAt and getLastSoilageTime return non-null values until a setter stores null.
	 */
	Date addedAt=new Date(0);
	int thresholdWeight=0;
	Date ageSetAt = new Date(0);
	
	/**
	 * Only lastSoilageTime is private. The other fields are package-private, so code in this package can
	 * change them without the setters.
	 */
	private Date lastSoilageTime = new Date(0);
	int rebaselineCount = 0;
	boolean thresholdReached=false;
	
	/**
	 * Every new instance starts as Disconnected.
	 */
	ConnectionState state = ConnectionState.Disconnected;
	
	/**
	 * Only uuid and name are set here; every other field keeps the default above. Both values are
	 * logged at debug level.
	 */
	public PeripheralData(String uuid,String name){
		this.uuid=uuid;
		this.name=name;
        Log.d("SensorData", "uuid:" + uuid + " name:" + name);
    }
	public Date getLastSoilageTime() {
		return lastSoilageTime;
	}

	public void setHumidity(double humidity) {
        this.humidity = humidity;
	}

	public void setThresholdWeight(int thresholdWeight) {
        // Logs the old and new value at error level on every call, even when the two are equal.
        Log.e("SensorData", "setThresholdWeight: change from" + this.thresholdWeight + " to "+thresholdWeight);
        this.thresholdWeight = thresholdWeight;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLastSoilageTime(Date lastSoilageTime) {
		this.lastSoilageTime = lastSoilageTime;
	}

	public void setState(ConnectionState state) {
		this.state = state;
	}

	public void setThresholdReached(boolean thresholdReached) {
		this.thresholdReached = thresholdReached;
	}

	public Date getAddedAt() {
		
		return this.addedAt;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getThresholdWeight() {
		return this.thresholdWeight;
	}

	public void setAgeSetAt(Date ageSetAt) {
		this.ageSetAt = ageSetAt;
	}

	public void setOriginalAge(int originalAge) {
		this.originalAge = originalAge;
	}

	public String getUuid() {
		return this.uuid;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public String getName() {
		return this.name;
	}


	public void setLevel(int level) {
		this.level = level;
	}

	public int getAge() {
		return this.age;
	}

	public void setRebaselineCount(int rebaselineCount) {
		this.rebaselineCount = rebaselineCount;
	}

	public int getOriginalAge() {
		return this.originalAge;
	}

	public Date getAgeSetAt() {
		return this.ageSetAt;
	}

	public String getSex() {
		return this.sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setAddedAt(Date addedAt) {
		this.addedAt = addedAt;
	}

	public double getHumidity() {
		return humidity;
	}

	public double getTemperature() {
		return this.temperature;
	}

	public int getBattery() {
		return this.battery;
	}

	public int getLevel() {
		return this.level;
	}

	public ConnectionState getState() {
		return this.state;
	}

	public boolean isThresholdReached() {
		return this.thresholdReached;
	}

	public int getRebaselineCount() {
		return this.rebaselineCount;
	}

}
