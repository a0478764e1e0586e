/*
 * Holds the last known state of one sensor: its identity, wearer age and gender, readings,
 * battery, alert and threshold flags, timestamps and connection state. Access is through plain
 * getters and setters with no validation.
 */
package com.lorravan.smartdiaper.data.local.model;

import android.util.Log;

import java.util.Date;

public class Sensor {
    /**
     * New sensors start at the LevelOne comfort value, stored as its int rather than the enum.
     */
    int status = DiaperComfortLevel.LevelOne.getValue();

    String uuid = "UNKNOWN";
    String name = "UNKNOWN";

    int age = 0;
    int originalAge = 0;
    String gender = "M";

    /**
     * The float literals are widened to double, so both readings start at exactly 0.0.
     */
    double humidity = 0.0f;
    double temperature = 0.0f;
    int battery = 0;

    /**
     * Dates start at the epoch, new Date(0), rather than null, so the date getters return null
     * only if a setter was given null.
     */
    Date addedAt = new Date(0);

    boolean alertFlag = false;
    int thresholdWeight = 0;

    Date setAgeTimeStamp = new Date(0);
    private Date lastSoilageTime = new Date(0);
    int rebaselineCount = 0;

    boolean thresholdReached = false;
    /**
     * Starts Disconnected, the same state SensorConnectionState.fromString returns for unknown
     * strings.
     */
    SensorConnectionState connectionState = SensorConnectionState.Disconnected;

    public Date getLastSoilageTime() {return lastSoilageTime;}
    public void setLastSoilageTime(Date value) {lastSoilageTime = value;}

    public Date getAddedAt() {return addedAt;}
    public void setAddedAt(Date value) {addedAt = value;}

    public int getThresholdWeight() {return thresholdWeight;}
    public void setThresholdWeight(int value) {thresholdWeight = value;}

    /**
     * Only uuid and name are set here. Every other field keeps the default above until its setter
     * is called.
     */
    public Sensor(String uuid, String name){
        this.uuid = uuid;
        this.name = name;
        Log.d("Neo", "uuid:" + uuid + " name:" + name);
    }
    public String getUUID() { return uuid; }
    public void setUUID(String value) { uuid = value; }

    public String getName() { return name; }
    public void setName(String value) { name = value; }

    public int getAge() { return age; }
    /**
     * Does not touch originalAge or setAgeTimeStamp; callers update those through their own
     * setters.
     */
    public void setAge(int value) {

        age = value;
    }

    public int getOriginalAge() { return originalAge; }
    public void setOriginalAge(int value) {
        originalAge = value;
    }

    public void setSetAgeTimeStamp(Date value){ setAgeTimeStamp = value  ;}
    public Date getSetAgeTimeStamp(){ return setAgeTimeStamp  ;}

    public String getGender() { return gender; }
    public void setGender(String value) { gender = value; }

    public double getHumidity() { return humidity; }
    public void setHumidity(double value) {
        humidity = value;
    }

    public double getTemperature() { return temperature; }
    public void setTemperature(double value) {
        temperature = value;
    }

    public int getBattery() { return battery; }
    public void setBattery(int value) { battery = value; }

    public int getStatus() { return status; }
    public void setStatus(int value) { status = value; }

    public boolean getAlertFlag() { return alertFlag; }
    public void setAlertFlag(boolean value) {alertFlag = value;}

    public SensorConnectionState getConnectionState() { return connectionState; }
    public void setConnectionState(SensorConnectionState value) { connectionState = value; }

    public boolean isThresholdReached() {return thresholdReached;}
    public void setThresholdReached(boolean value) { thresholdReached = value; }

    public int getRebaselineCount() {
        return rebaselineCount;
    }
    public void setRebaselineCount(int value) {
        rebaselineCount = value;
    }
}
