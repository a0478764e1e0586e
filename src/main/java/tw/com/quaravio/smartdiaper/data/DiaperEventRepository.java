/*
 * Turns the daily JSON that CloudStore holds for a sensor into a ReadingHistory with Gson and
 * returns one of its two reading lists, chosen by DayPeriod.
 */
package tw.com.quaravio.smartdiaper.data;

import com.google.gson.Gson;

import java.util.ArrayList;

import tw.com.quaravio.smartdiaper.peripheral.ReadingHistory;
import com.lorravan.smartdiaper.data.local.model.DailyRecord;

public class DiaperEventRepository {
    /**
     * Taken when Holder creates the repository, so CloudStore and its preferences load at the same
     * time.
     */
    private CloudStore cloudStore = CloudStore.getInstance();

    public enum DayPeriod {MORNING, NIGHT};

    private static class Holder {
        private static final DiaperEventRepository INSTANCE = new DiaperEventRepository();
    }

    private DiaperEventRepository () {

    }

    public static DiaperEventRepository getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Returns null when nothing is stored for the sensor, because CloudStore then returns "".
     * MORNING maps to recent readings and NIGHT to baseline readings.
     */
    public ArrayList<DailyRecord> getReadings(String uuid, DayPeriod t) {
        String jsonEvent = cloudStore.getDaily(uuid);
        if (jsonEvent.length() > 0) {
            Gson gson = new Gson();
            // The JSON is parsed again on every call; malformed data makes Gson throw
            // JsonSyntaxException.
            ReadingHistory readingHistory = gson.fromJson(jsonEvent, ReadingHistory.class);
            switch (t) {
                case MORNING:
                    return readingHistory.getRecentReadings();

                case NIGHT:
                    return readingHistory.getBaselineReadings();
            }
        }
        return null;
    }
}
