package tw.com.quaravio.smartdiaper.peripheral;

import android.util.Log;

import java.util.Date;

/**
 * Plain holder for one peripheral's stored values. Unset dates default to the epoch, names to
 * "UNKNOWN" and sex to "M".
 */
public class PeripheralData {


	int level = ComfortLevel.LevelOne.getCode();
	String uuid="UNKNOWN";
	String name="UNKNOWN";
	int soilageCount=0;
	int ageMonths=0;
	String sex="M";
	double weight=0;
	double threshold=0;
	int sampleCount=0;
	Date ageSetAt=new Date(0);
	int thresholdWeight=0;
	Date addedAt = new Date(0);
	
	/**
	 * Only lastSeen is private. The other fields are package-private, so code in this package can
	 * change them without the setters.
	 */
	private Date lastSeen = new Date(0);
	int lastSoilage = 0;
	boolean notified=false;
	
	ConnectionState state = ConnectionState.Disconnected;
	
	public PeripheralData(String uuid,String name){
		this.uuid=uuid;
		this.name=name;
        Log.d("SensorData", "uuid:" + uuid + " name:" + name);
    }
	/**
	 * Returns the stored Date itself, so changing it changes this record. The other Date getters
	 * do the same.
	 */
	public Date getLastSeen() {
		return lastSeen;
	}

	public void setWeight(double weight) {
        this.weight = weight;
	}

	/**
	 * Logs at error level on every call, even when the value does not change.
	 */
	public void setThresholdWeight(int thresholdWeight) {
        Log.e("SensorData", "setThresholdWeight: change from" + this.thresholdWeight + " to "+thresholdWeight);
        this.thresholdWeight = thresholdWeight;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLastSeen(Date lastSeen) {
		this.lastSeen = lastSeen;
	}

	public void setState(ConnectionState state) {
		this.state = state;
	}

	public void setNotified(boolean notified) {
		this.notified = notified;
	}

	public Date getAgeSetAt() {
		
		return this.ageSetAt;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public void setSoilageCount(int soilageCount) {
		this.soilageCount = soilageCount;
	}

	public int getThresholdWeight() {
		return this.thresholdWeight;
	}

	public void setAddedAt(Date addedAt) {
		this.addedAt = addedAt;
	}

	public void setAgeMonths(int ageMonths) {
		this.ageMonths = ageMonths;
	}

	public String getUuid() {
		return this.uuid;
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public String getName() {
		return this.name;
	}


	public void setLevel(int level) {
		this.level = level;
	}

	public int getSoilageCount() {
		return this.soilageCount;
	}

	public void setLastSoilage(int lastSoilage) {
		this.lastSoilage = lastSoilage;
	}

	public int getAgeMonths() {
		return this.ageMonths;
	}

	public Date getAddedAt() {
		return this.addedAt;
	}

	public String getSex() {
		return this.sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setAgeSetAt(Date ageSetAt) {
		this.ageSetAt = ageSetAt;
	}

	public double getWeight() {
		return weight;
	}

	public double getThreshold() {
		return this.threshold;
	}

	public int getSampleCount() {
		return this.sampleCount;
	}

	public int getLevel() {
		return this.level;
	}

	public ConnectionState getState() {
		return this.state;
	}

	public boolean isNotified() {
		return this.notified;
	}

	public int getLastSoilage() {
		return this.lastSoilage;
	}

}
