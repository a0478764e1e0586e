/*
 * Gson model of one cached day summary: a day value plus separate morning and night lists of
 * DailyRecord, filled from JSON keys named like the fields.
 */
package com.lorravan.smartdiaper.data.local.model;

import java.util.ArrayList;

public class Daily {
    private int today;
    public int getToday() {
        return today;
    }

    public void setToday(int today) {
        this.today = today;
    }

    public ArrayList<DailyRecord> getDailyRecordMorning() {
        return dailyRecordMorning;
    }

    public void setDailyRecordMorning(ArrayList<DailyRecord> dailyRecordMorning) {
        this.dailyRecordMorning = dailyRecordMorning;
    }

    public ArrayList<DailyRecord> getDailyRecordNight() {
        return dailyRecordNight;
    }

    public void setDailyRecordNight(ArrayList<DailyRecord> dailyRecordNight) {
        this.dailyRecordNight = dailyRecordNight;
    }

    /**
     * Gson sets these package-private fields directly by name, and a key absent from the JSON
     * leaves its list null.
     */
    ArrayList<DailyRecord> dailyRecordMorning;
    ArrayList<DailyRecord> dailyRecordNight;
}
