/*
 * Reads a per-identifier day summary that ClockRecordsCacheManager caches as a JSON string, and
 * parses it with Gson into a Daily, either whole or as its morning or night record list.
 */
package com.lorravan.smartdiaper.data.local;

import com.google.gson.Gson;
import com.lorravan.smartdiaper.data.local.model.Daily;
import com.lorravan.smartdiaper.data.local.model.DailyRecord;

import java.util.ArrayList;

public class ClockChartDataManager
{
    private ClockRecordsCacheManager clockRecordsCacheManager = ClockRecordsCacheManager.getInstance();

    private ClockChartDataManager() {}

    public static ClockChartDataManager getInstance()
    {
        return ClockChartDataManager.SingletonHelper.INSTANCE;
    }

    private static class SingletonHelper
    {
        private static final ClockChartDataManager INSTANCE = new ClockChartDataManager();
    }

    public ArrayList<DailyRecord> getDailyRecord(String uuid, DailyRecordType recordType)
    {
        // An identifier with nothing stored yields an empty string, so nothing is parsed and the
        // method returns null.
        String dailyData = clockRecordsCacheManager.getDaily(uuid);
        if (dailyData.length() > 0) {
            Gson gson = new Gson();
            Daily daily = gson.fromJson(dailyData, Daily.class);
            // MORNING and NIGHT are the only enum cases, so each non-empty parse returns one of
            // the two lists, which is null if the JSON lacks that key.
            switch (recordType) {
                case MORNING:
                    return daily.getDailyRecordMorning();
                case NIGHT:
                    return daily.getDailyRecordNight();
            }
        }
        return null;
    }


    public Daily getDaily(String uuid) {
        String dailyData = clockRecordsCacheManager.getDaily(uuid);
        Gson gson = new Gson();
        Daily daily = gson.fromJson(dailyData, Daily.class);
        return daily;
    }


    public enum DailyRecordType
    {
        MORNING,
        NIGHT
    }
}
