/*
 * Shows a device's soilage alarms and diaper changes for either one day or the seven days ending
 * on a chosen date. A change of date, mode or visibility recomputes startDate and endDate in
 * updateDateRange, then resetData clears the shown values and stored readings and asks EventLogger
 * for ALARM and DIAPER_CHANGE events in that range. The events arrive in eventReceiver, which
 * drops broadcasts whose FREQUENCY differs from the current mode. For the rest it keeps the event
 * map, saves it to CloudStore as morning and evening dial records, and fills the counts, the
 * average delay and either the clock view or the weekly bar chart. The fields frequency,
 * startDate, endDate, eventDates and the weekly maps are shared by these paths and are handed to
 * RecordActivity by done.
 */
package tw.com.quaravio.smartdiaper.ui.chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.google.gson.Gson;
import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.ui.chart.ClockView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;
import tw.com.quaravio.smartdiaper.data.CloudStore;
import tw.com.quaravio.smartdiaper.data.ProfileStore;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralData;
import tw.com.quaravio.smartdiaper.peripheral.ReadingHistory;
import com.lorravan.smartdiaper.data.local.model.DailyRecord;
import tw.com.quaravio.smartdiaper.ui.record.RecordActivity;
import tw.com.quaravio.smartdiaper.util.EventLogger;

public class ChartFragment extends Fragment implements RadioGroup.OnCheckedChangeListener
{
    /**
     * Static, so every instance shares one value; it is written by the device-changed broadcast
     * and setUserVisibleHint and read by resetData for the fetch and for the CloudStore save.
     */
    static String deviceUuid = "UNKNOWN";
    public static String TAG = "ChartFragment";
    /**
     * Public and static; updateClockIcon and clock switch it between the sun and moon drawables
     * and then invalidate clockView so it redraws.
     */
    public static int clockIcon = R.drawable.clock_sun;

    @BindView(R.id.diaper_change_events_count) TextView diaperChangeEventsCountField;
    @BindView(R.id.diaper_change_events_count_label) TextView diaperChangeEventsCountLabel;
    @BindView(R.id.diaper_soilage_events_count) TextView diaperSoilageEventsCountField;
    @BindView(R.id.diaper_soilage_events_count_label) TextView diaperSoilageEventsCountLabel;
    @BindView(R.id.average_delay) TextView averageDelayField;
    @BindView(R.id.average_delay_label) TextView averageDelayLabel;

    /**
     * Set by updateDateRange: startDate is midnight of the chosen day in Daily mode, or midnight
     * six days earlier in Weekly mode; endDate is always 23:59:59 of the chosen day.
     */
    Date startDate = new Date();
    Date endDate = new Date();
    /**
     * Picks the date range, decides which EventsRetrievedNotification broadcasts are accepted and
     * whether the clock or the bar chart shows the data; onCheckedChanged is the only place that
     * changes it.
     */
    EventLogger.EventFrequency frequency = EventLogger.EventFrequency.Daily;
    String deviceName = "UNKNOWN";
    /**
     * Maps each event time to its type code and stays null until the first accepted broadcast;
     * because keys are Dates, two events with the same timestamp keep only one entry.
     */
    HashMap<Date, Integer> eventDates = null;
    HashMap<EventLogger.EventType, Integer> eventCounts = null;

    @BindView(R.id.clock) ClockView clockView;
    @BindView(R.id.chart) BarChart barChart;
    @BindView(R.id.date_text) TextView dateTextView;
    @BindView(R.id.record_button) Button recordButton;
    @BindView(R.id.date_radio_group) RadioGroup dateRadioGroup;

    public static ChartFragment newInstance()
    {
        ChartFragment fragment = new ChartFragment();
        return fragment;
    }

    /**
     * Formats the current time with pattern "a" in Locale.US, so the text is always "AM" or "PM"
     * whatever the device language; PM picks the moon icon.
     */
    private void updateClockIcon() {
        String AM_PM;
        SimpleDateFormat sdfAmPm = new SimpleDateFormat("a", Locale.US);
        Date now = new Date();
        AM_PM = sdfAmPm.format(now);

        if (AM_PM.equals("PM"))
            clockIcon = R.drawable.clock_moon;
        else
            clockIcon = R.drawable.clock_sun;

        clockView.invalidate();
    }

    /**
     * Per-day counts of soilage alarms and diaper changes in the weekly range.
     * Every day in the range starts at zero, and the counts are filled in from
     * the events delivered with EventsRetrievedNotification.
     */
    private HashMap<Date, Integer> weeklyAlarms = new HashMap<Date, Integer>();
    private HashMap<Date, Integer> weeklyChanges = new HashMap<Date, Integer>();

    /**
     * Both maps are replaced on every call and stay empty unless the mode is Weekly; in that mode
     * eventDates must already be set.
     */
    private void buildWeeklyCounts() {
        weeklyAlarms = new HashMap<Date, Integer>();
        weeklyChanges = new HashMap<Date, Integer>();

        if (frequency == EventLogger.EventFrequency.Weekly) {
            Date indexDate = startDate;
            // Seeds one zero entry per midnight from startDate until endDate is reached: from Mon
            // 00:00 to Sun 23:59:59 this gives keys Mon through Sun, because the next step, Mon
            // 00:00 of the following week, is later than endDate.
            while (indexDate.compareTo(endDate) < 0
                    && indexDate.compareTo(endDate) != 0) {
                Date trunc = truncateToDay(indexDate);

                weeklyAlarms.put(trunc, 0);
                weeklyChanges.put(trunc, 0);

                // Add one day
                Calendar c = Calendar.getInstance();
                c.setTime(trunc);
                c.add(Calendar.DATE, 1);

                indexDate = c.getTime();
            }

            for (Map.Entry<Date, Integer> entry : eventDates.entrySet()) {
                EventLogger.EventType type = EventLogger.EventType.fromCode(entry.getValue());
                // Truncating the event time to midnight makes it equal to the seeded key for its
                // day; an event outside the seven days finds no key.
                Date trunc = truncateToDay(entry.getKey());

                if (type.equals(EventLogger.EventType.ALARM)) {
                    Integer count = weeklyAlarms.get(trunc);
                    // Only days seeded above are counted, so an alarm outside the range is
                    // silently dropped.
                    if (count != null) weeklyAlarms.put(trunc, count+1);
                }
                else if (type.equals(EventLogger.EventType.DIAPER_CHANGE)) {
                    Integer count = weeklyChanges.get(trunc);
                    if (count != null) {
                        weeklyChanges.put(trunc, count+1);
                    }
                    else {
                        Log.e(TAG, "initEventDatesData: Null data for "+trunc);
                    }
                }
            }
        }
    }

    /**
     * Shows the clock for the R.id.daliy button and the chart for any other selection; the radio
     * listener is attached here, so checks made before the first onResume never reach
     * onCheckedChanged.
     */
    private void updateViewVisibility() {
        if (dateRadioGroup.getCheckedRadioButtonId() == R.id.daliy) {
            clockView.setVisibility(View.VISIBLE);
            barChart.setVisibility(View.GONE);

        } else {
            clockView.setVisibility(View.GONE);
            barChart.setVisibility(View.VISIBLE);
        }

        dateRadioGroup.setOnCheckedChangeListener(this);
    }

    private void updateRecordButtonText() {
        if (dateRadioGroup != null) {
            // An id other than R.id.daliy or R.id.week leaves the button text unchanged.
            switch (dateRadioGroup.getCheckedRadioButtonId()) {
                case R.id.daliy:
                    recordButton.setText(getResources().getString(R.string.daily_log));
                    break;

                case R.id.week:
                    recordButton.setText(getResources().getString(R.string.weekly_log));
                    break;
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it can run before onCreateView has
     * bound any views.
     */
    public final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A device change only stores the new name and UUID; the events are not fetched again
            // until resetData runs.
            if (intent.getAction().equals(String.valueOf(NotificationType.UISelectedDeviceChangedNotification))) {
                deviceName = intent.getStringExtra("NAME");
                deviceUuid = intent.getStringExtra("UUID");
            }

            if (intent.getAction().equals(String.valueOf(NotificationType.EventsRetrievedNotification)))
            {
                Log.d(TAG, "onReceive: EventsRetrievedNotification");
                String frequencyStr = intent.getStringExtra("FREQUENCY");

                // Drops results fetched for a different mode, for example daily results that
                // arrive after the user switched to weekly; a missing FREQUENCY extra also returns
                // here, because equals(null) is false.
                if (!frequency.getValue().equals(frequencyStr)) {
                    return;
                }

                String uuid = intent.getStringExtra("UUID");
                EventLogger.EventFrequency receivedFrequency = EventLogger.EventFrequency.fromValue(
                        intent.getStringExtra("FREQUENCY"));

                // Populate the UI
                int count = intent.getIntExtra("COUNT", 0);
                // Replaces the event map used by the counts, the weekly chart and done.
                eventDates = (HashMap<Date, Integer>) intent.getSerializableExtra("EVENT_DATES");
                // Saved before the display is updated, using the UUID carried by the broadcast
                // rather than the static deviceUuid.
                saveDailyRecords(uuid, eventDates);

                // Compute average delay
                Object[] keys = eventDates.entrySet().toArray();
                Arrays.sort(keys, dateKeyComparator);
                float avgDelaySeconds = computeAverageDelay(keys);
                // Seconds become whole minutes with half-up rounding: 450 s is 7.5 min and shows
                // as "8".
                String avgDelayMinStr = String.format("%.0f", avgDelaySeconds / 60);
                eventCounts = countEventsByType(eventDates);
                // Either count is null when the range holds no event of that type, which the
                // displays below show as "0".
                Integer diaperSoilageEventsCount = eventCounts.get(EventLogger.EventType.ALARM);
                Integer diaperChangeEventsCount = eventCounts.get(EventLogger.EventType.DIAPER_CHANGE);

                if (frequency.equals(EventLogger.EventFrequency.Daily)) {
                    // Show events data in the clock view
                    clockView.invalidate();

                    diaperSoilageEventsCountField.setText(
                            diaperSoilageEventsCount == null ? "0" : Integer.toString(diaperSoilageEventsCount));
                    diaperChangeEventsCountField.setText(
                            diaperChangeEventsCount == null ? "0" : Integer.toString(diaperChangeEventsCount));
                    averageDelayField.setText(avgDelayMinStr);
                }
                else if (frequency.equals(EventLogger.EventFrequency.Weekly)) {
                    // Show events data in a bar chart
                    updateBarChart();
                    barChart.invalidate();

                    // Weekly mode shows a per-day average over the seven days: 10 alarms gives
                    // 10/7 = 1.43, shown as "1.4".
                    float diaperSoilageEventsAverage =
                            diaperSoilageEventsCount == null ? 0 :
                                    (float)diaperSoilageEventsCount/7;
                    Log.w(TAG, "onReceive: diaperSoilageEventsCount "+diaperSoilageEventsCount);
                    Log.w(TAG, "onReceive: diaperChangeEventsCount "+diaperChangeEventsCount);

                    float diaperChangeEventsAverage =
                            diaperChangeEventsCount == null ? 0 :
                                    (float)diaperChangeEventsCount/7;

                    String diaperSoilageEventsAverageStr =
                            String.format("%.1f", diaperSoilageEventsAverage);
                    // With no events of a type the field shows "0", not "0.0".
                    diaperSoilageEventsCountField.setText(
                            diaperSoilageEventsCount == null ? "0" : diaperSoilageEventsAverageStr);
                    String diaperChangeEventsAverageStr =
                            String.format("%.1f", diaperChangeEventsAverage);
                    diaperChangeEventsCountField.setText(
                            diaperChangeEventsCount == null ? "0" : diaperChangeEventsAverageStr);
                    averageDelayField.setText(avgDelayMinStr);
                }
            }

            if (intent.getAction().equals(String.valueOf(NotificationType.UISelectedDeviceChangedNotification))) {
                // Checked for null because the receiver is registered in onCreate, before
                // onCreateView binds clockView.
                if (clockView != null)
                    clockView.invalidate();
            }
        }
    };

    /**
     * Tallies events per type, for example two alarm codes and one change code give {ALARM=2,
     * DIAPER_CHANGE=1}; an empty map gives an empty result and types never seen have no key.
     */
    private HashMap<EventLogger.EventType, Integer> countEventsByType(
            HashMap<Date, Integer> eventDates) {
        HashMap<EventLogger.EventType, Integer> eventCounts =
                new HashMap<EventLogger.EventType, Integer>();

        for (Map.Entry<Date, Integer> entry : eventDates.entrySet()) {
            EventLogger.EventType type = EventLogger.EventType.fromCode(entry.getValue());

            if (eventCounts.get(type) == null) {
                eventCounts.put(type, 1);
            }
            else {
                eventCounts.put(type, eventCounts.get(type) + 1);
            }
        }

        return eventCounts;
    }

    /**
     * Places each event on a 12-hour dial at one degree per 120 seconds after startDate, so 43200
     * seconds maps to 360 degrees. An event at 03:00 is 10800 s after midnight, giving angle 90 in
     * the morning list; one at 15:00 is 54000 s, or 10800 s after noon, giving angle 90 in the
     * evening list.
     */
    private void saveDailyRecords(String uuid, HashMap<Date, Integer> eventDates) {
        ArrayList<DailyRecord> morning = new ArrayList<>();
        ArrayList<DailyRecord> evening = new ArrayList<>();
        long startSec = startDate.getTime()/1000;

        for (Map.Entry<Date, Integer> entry : eventDates.entrySet()) {
            long eventSec = entry.getKey().getTime()/1000;
            long diffSec = eventSec - startSec;
            // Events at or before startDate are skipped, including one exactly at midnight where
            // diffSec is 0.
            if (diffSec <= 0)
                continue;
            DailyRecord record = new DailyRecord();
            record.setType(entry.getValue());

            // 12 hour = 43200 sec
            if (diffSec < 43200) {
                record.setAngle((int) (diffSec / 120));
                morning.add(record);
            }
            else {
                record.setAngle((int) ((diffSec-43200) / 120));
                evening.add(record);
            }
        }

        // The morning records go into the recent readings and the evening records into the
        // baseline readings; the Gson JSON replaces what is saved for this UUID.
        ReadingHistory history = new ReadingHistory();
        history.setRecentReadings(morning);
        history.setBaselineReadings(evening);
        Gson gson = new Gson();
        String json = gson.toJson(history);
        CloudStore.getInstance().saveDaily(uuid, json);
    }

    /**
     * The end of the range is 23:59:59 of eDate, and the start depends on the mode; only Weekly
     * and the default Daily case update dateTextView.
     */
    private void updateDateRange(EventLogger.EventFrequency frequency, Date eDate) {
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(eDate);
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);
        endDate = endCalendar.getTime();

        // Set startDate depending on how many days are in question.
        Calendar c = Calendar.getInstance();
        c.setTime(eDate);
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        String endDateStr = dateFormat.format(endDate);

        switch (frequency) {
            case Weekly: {
                // Calendar is lenient, so a negative day rolls back into the previous month: on
                // the 3rd, day -3 becomes the 28th of a 31-day previous month, and the range holds
                // seven calendar days.
                c.set(Calendar.DATE, c.get(Calendar.DATE)-6);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                startDate = c.getTime();

                String startDateStr = dateFormat.format(startDate);

                dateTextView.setText(startDateStr + getString(R.string.to) + endDateStr);
                break;
            }

            case Monthly:
                // In January, month -1 rolls back to December of the previous year for the same
                // reason.
                c.set(Calendar.MONTH, c.get(Calendar.MONTH)-1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                startDate = c.getTime();
                break;

            default:
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                startDate = c.getTime();
                // Daily mode shows only the single end date in the date text.
                dateTextView.setText(endDateStr);
                break;
        }
    }

    /**
     * Returns midnight of the given date in the default time zone with milliseconds cleared as
     * well, because Date equality compares milliseconds and the weekly map lookups need exact key
     * matches.
     */
    private Date truncateToDay(Date loc) {
        Calendar c = Calendar.getInstance();
        c.setTime(loc);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Turns the sorted day entries into x-axis labels made of the short weekday and two-digit day
     * of month, such as "Mon(05)" in an English locale.
     */
    public class DateAxisFormatter implements AxisValueFormatter
    {
        private ArrayList<String> labels = new ArrayList<String>();

        public DateAxisFormatter(Object[] keys) {
            DateFormat df = android.text.format.DateFormat.getDateFormat(DiaperApplication.getInstance());
            DateFormat tf = android.text.format.DateFormat.getDateFormat(DiaperApplication.getInstance());

            for (int i=0; i<keys.length; ++i) {
                Map.Entry<Date, Integer> obj = (Map.Entry<Date, Integer>) keys[i];
                Date date = obj.getKey();

                Calendar c = Calendar.getInstance();
                c.setTime(date);
                SimpleDateFormat formatForDateNow = new SimpleDateFormat("EEE(dd)");
                labels.add(formatForDateNow.format(date));
            }
        }

        @Override
        public int getDecimalDigits() {
            return 0;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Maps the axis value to a label by whole-unit buckets, so 0 up to 1 gives label 0 and
            // anything from 6 up gives label 6; values of 6 or more need at least seven labels.
            if (value < 1)
                return labels.get(0);
            else if (value < 2)
                return labels.get(1);
            else if (value < 3)
                return labels.get(2);
            else if (value < 4)
                return labels.get(3);
            else if (value < 5)
                return labels.get(4);
            else if (value < 6)
                return labels.get(5);
            else
                return labels.get(6);
        }
    };

    /**
     * Builds the weekly bar chart from the per-day soilage and diaper change counts.
     */
    public void updateBarChart() {
        // The weekly maps are rebuilt from the current eventDates every time the chart is drawn.
        buildWeeklyCounts();
        Object[] keysAlarms = weeklyAlarms.entrySet().toArray();
        Object[] keysChanges = weeklyChanges.entrySet().toArray();
        // Both maps hold the same day keys from buildWeeklyCounts, so after sorting the same index
        // is the same day in both arrays and the pairs of bars line up.
        Arrays.sort(keysAlarms, dateKeyComparator);
        Arrays.sort(keysChanges, dateKeyComparator);

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        ArrayList<BarEntry> yVals2 = new ArrayList<BarEntry>();
        int totalEvents = 0;
        // Entries 0 to n-2 are added here and the last one below, so every day gets an x index
        // equal to its position in date order.
        for (int i = 0; i < keysAlarms.length-1; ++i) {
            Map.Entry<Date, Integer> entry = (Map.Entry<Date, Integer>) keysAlarms[i];
            yVals1.add(new BarEntry(i, entry.getValue()));
            totalEvents += entry.getValue();

            entry = (Map.Entry<Date, Integer>) keysChanges[i];
            yVals2.add(new BarEntry(i, entry.getValue()));
            totalEvents += entry.getValue();
        }
        if (keysAlarms.length > 0) {
            Map.Entry<Date, Integer> entry = (Map.Entry<Date, Integer>) keysAlarms[keysAlarms.length-1];
            yVals1.add(new BarEntry(keysAlarms.length-1, entry.getValue()));
            totalEvents += entry.getValue();

            entry = (Map.Entry<Date, Integer>) keysChanges[keysAlarms.length-1];
            yVals2.add(new BarEntry(keysAlarms.length-1, entry.getValue()));
            totalEvents += entry.getValue();
        }

        BarDataSet set1 = new BarDataSet(yVals1, getString(R.string.soilage_events_detected));
        int colorAlarms = Integer.parseInt("#F46049".replaceFirst("^#", ""), 16);
        set1.setColor(Color.parseColor("#F46049"));

        BarDataSet set2 = new BarDataSet(yVals2, getString(R.string.diaper_changes_detected));
        int colorChanges = Integer.parseInt("#42BDCC".replaceFirst("^#", ""), 16);
        set2.setColor(Color.parseColor("#42BDCC"));

        BarData data = new BarData();
        // A width of 0.45 with groupBars(0, 0.06, 0.02) makes each group exactly 0.06 + 2 × (0.45
        // + 0.02) = 1.0 wide, so day i fills x from i to i+1, which matches the formatter buckets
        // and granularity 1.
        data.setBarWidth(0.45f);
        data.addDataSet(set1);
        data.addDataSet(set2);

        barChart.setData(data);
        barChart.groupBars(0.0f, 0.06f, 0.02f);

        // Values
        barChart.setContentDescription("");
        barChart.setDescription("");
        barChart.setPinchZoom(false);
        barChart.setScaleXEnabled(false);
        barChart.setScaleYEnabled(false);
        barChart.setDrawGridBackground(false);
        barChart.setDrawBarShadow(false);

        barChart.setNoDataTextDescription(getString(R.string.no_data));
        barChart.setNoDataText(getString(R.string.no_data));

        // X Axis
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        barChart.getXAxis().setCenterAxisLabels(true);
        barChart.getXAxis().setDrawGridLines(false);
        barChart.getXAxis().setGranularity(1.0f);
        barChart.getXAxis().getValueFormatter();
        // Built from the same sorted alarm entries, so each label sits under the day whose bars it
        // names.
        barChart.getXAxis().setValueFormatter(new DateAxisFormatter(keysAlarms));

        // Y Axis
        barChart.getAxisLeft().setLabelCount(10);
        barChart.getAxisLeft().setDrawGridLines(false);
        barChart.getAxisLeft().setDrawAxisLine(true);
        // Counts are never negative, so the left axis starts at zero.
        barChart.getAxisLeft().setAxisMinValue(0.0f);
        barChart.getAxisLeft().setGranularity(1.0f);
        barChart.getAxisRight().setEnabled(false);

        // Selection of entry
        barChart.setSelected(false);
        barChart.setTouchEnabled(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setMaxVisibleValueCount(1);

        barChart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
        barChart.getLegend().setForm(Legend.LegendForm.CIRCLE);

        barChart.invalidate();
    }

    /**
     * Resets the shown values and stored readings, then requests the events
     * of the selected device for the current date range.
     */
    public void resetData() {
        // "-" shows until an accepted broadcast fills the fields again.
        diaperChangeEventsCountField.setText("-");
        diaperSoilageEventsCountField.setText("-");
        averageDelayField.setText("-");

        // Clear the saved readings.
        ReadingHistory history = new ReadingHistory();
        ArrayList<DailyRecord> array = new ArrayList<>();
        history.setRecentReadings(array);
        history.setBaselineReadings(new ArrayList<DailyRecord>());
        Gson gson = new Gson();
        String json = gson.toJson(history);
        CloudStore.getInstance().saveDaily(deviceUuid, json);

        // Update clock
        clockView.invalidate();

        // Update barChart
        BarData data = new BarData();
        barChart.setData(data);
        barChart.invalidate();

        Collection<Integer> eventTypes = new ArrayList<Integer>();
        eventTypes.add(EventLogger.EventType.ALARM.getCode());
        eventTypes.add(EventLogger.EventType.DIAPER_CHANGE.getCode());

        // Uses the startDate, endDate and frequency as they are now, so callers must run
        // updateDateRange first, as selectDate does.
        EventLogger.getInstance().fetchEvents(deviceUuid, eventTypes, frequency, startDate, endDate);
    }

    /**
     * Orders Map.Entry<Date, Integer> objects by date, earliest first; any other object type
     * throws ClassCastException.
     */
    public static final Comparator<Object> dateKeyComparator = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            Map.Entry<Date, Integer> entry1 = (Map.Entry<Date, Integer>) o1;
            Map.Entry<Date, Integer> entry2 = (Map.Entry<Date, Integer>) o2;
            return entry1.getKey().compareTo(entry2.getKey());
        }
    };

    /**
     * Pairs the first alarm after an idle state with the next diaper change and averages the gaps
     * in whole seconds. Date(0) marks "no pending alarm", extra alarms before a change keep the
     * first time, and changes with no pending alarm are skipped. Alarms at 10:00 and 10:05 and
     * changes at 10:20 and 10:30 give one gap of 1200 s, so the result is 1200. The entries must
     * be sorted by time.
     */
    public int computeAverageDelay(Object[] keys) {
        int avgDelaySeconds = 0;
        Date soilageTime = new Date(0);
        int delaySum = 0;
        int delayCnt = 0;

        for (int i = 0; i < keys.length; ++i) {
            Map.Entry<Date, Integer> entry = (Map.Entry<Date, Integer>) keys[i];

            EventLogger.EventType type = EventLogger.EventType.fromCode(entry.getValue());

            if (type.equals(EventLogger.EventType.ALARM)) {
                // Start tracking delay between alarm and changes.
                if (soilageTime.compareTo(new Date(0)) == 0) {
                    soilageTime = entry.getKey();
                }
            } else if (type.equals(EventLogger.EventType.DIAPER_CHANGE)) {
                if (soilageTime.compareTo(new Date(0)) == 0) {
                    // Ignore change events that weren't preceded by an alarm.
                    continue;
                }
                long diffInMs = entry.getKey().getTime() - soilageTime.getTime();
                delaySum += (int) TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                ++delayCnt;
                soilageTime = new Date(0);
            }
        }

        // Integer division truncates, and with no pairs the result stays 0.
        if (delayCnt > 0)
            avgDelaySeconds = delaySum / delayCnt;
        return avgDelaySeconds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views must be bound before updateDateRange because it writes dateTextView; the first
        // range uses today and the default Daily mode.
        View view = inflater.inflate(R.layout.chart_fragment, null);
        ButterKnife.bind(this, view);

        updateDateRange(frequency, new Date());

        return view;
    }

    public Date getEndDate() {
        return endDate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both actions share one receiver, which tells them apart by the intent action.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(String.valueOf(NotificationType.UISelectedDeviceChangedNotification));
        intentFilter.addAction(String.valueOf(NotificationType.EventsRetrievedNotification));
        getActivity().registerReceiver(eventReceiver, intentFilter);
    }

    /**
     * Moves the date range to end on the given date and reloads its events.
     */
    public void selectDate(Date date) {
        // The range is set before resetData because the fetch reads startDate and endDate.
        updateDateRange(frequency, date);
        resetData();
    }

    @OnClick
    public void clock(View view) {
        // Each click switches to the other icon, whatever the time of day.
        if (clockIcon == R.drawable.clock_sun)
            clockIcon = R.drawable.clock_moon;
        else
            clockIcon = R.drawable.clock_sun;

        clockView.invalidate();
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser)
    {
        super.setMenuVisibility(isVisibleToUser);

        if (isVisibleToUser) {
            Log.d(TAG, "setUserVisibleHint");
        }
    }

    @OnClick
    public void done(View view) {
        // Hands the current maps to RecordActivity; eventDates and eventCounts are still null if
        // no broadcast has been accepted yet, and the weekly maps are empty outside Weekly mode.
        final Intent recordActivityIntent = new Intent();
        recordActivityIntent.setClass(getActivity(), RecordActivity.class);

        recordActivityIntent.putExtra("EVENT_COUNTS", eventCounts);
        recordActivityIntent.putExtra("EVENT_DATES", eventDates);
        recordActivityIntent.putExtra("FREQUENCY", frequency.getValue());
        recordActivityIntent.putExtra("WEEKLY_ALARMS", weeklyAlarms);
        recordActivityIntent.putExtra("WEEKLY_CHANGES", weeklyChanges);
        getActivity().startActivity(recordActivityIntent);
    }

    /**
     * Used to know when the view becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser == true) {
            // Keeps the previous device when no current sensor is set, then reloads the events for
            // the current range.
            PeripheralData peripheralData = ProfileStore.getInstance().getCurrentSensor();

            if (peripheralData != null) {
                deviceName = peripheralData.getName();
                deviceUuid = peripheralData.getUuid();
            }

            resetData();

            Log.d(TAG, "setUserVisibleHint");
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both modes set the same average-delay label; only the count labels change between raw
        // counts and daily averages.
        switch (checkedId) {
            case R.id.daliy:
                clockView.setVisibility(View.VISIBLE);
                barChart.setVisibility(View.GONE);
                frequency = EventLogger.EventFrequency.Daily;

                diaperSoilageEventsCountLabel.setText(R.string.soilage_events_detected);
                diaperChangeEventsCountLabel.setText(R.string.diaper_changes_detected);
                averageDelayLabel.setText(R.string.average_delay_minutes);
                break;

            case R.id.week:
                clockView.setVisibility(View.GONE);
                barChart.setVisibility(View.VISIBLE);
                frequency = EventLogger.EventFrequency.Weekly;

                diaperSoilageEventsCountLabel.setText(R.string.avg_daily_soilage_events);
                diaperChangeEventsCountLabel.setText(R.string.avg_daily_diaper_changes);
                averageDelayLabel.setText(R.string.average_delay_minutes);
                break;
        }

        // Keeps the same end day but recomputes the start for the new mode and fetches again.
        selectDate(endDate);
        updateRecordButtonText();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The clock icon follows the time of day on every resume, undoing any manual toggle.
        updateClockIcon();
        updateViewVisibility();
        updateRecordButtonText();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the registration in onCreate and runs before super.onDestroy while
        // getActivity() is still available.
        getActivity().unregisterReceiver(eventReceiver);
        super.onDestroy();
    }
}
