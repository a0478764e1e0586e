/*
 * Shows a sensor's alarm and diaper-change events in one of two ways, with totals and the average
 * delay from alarm to change: on a 12-hour clock face for one day, or as a grouped bar chart over
 * seven days. Becoming visible, a date change or a mode switch runs setDates to set the
 * mStartDate–mEndDate window, then requestEventsInfo, which blanks the display and asks
 * EventsManager for events. Results are read in mReceiver from EventsRetrievedNotification
 * broadcasts; the receiver is registered in onCreate and unregistered in onDestroy. mReceiver
 * caches clock angles per sensor UUID and computes totals; in weekly mode it also rebuilds per-day
 * buckets through refreshBarChart. The static img and mSensorUUID are shared by every instance.
 */
package com.lorravan.smartdiaper.ui.chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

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
import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.data.local.ClockRecordsCacheManager;
import com.lorravan.smartdiaper.data.local.SensorDeviceManager;
import com.lorravan.smartdiaper.data.local.model.Daily;
import com.lorravan.smartdiaper.data.local.model.DailyRecord;
import com.lorravan.smartdiaper.data.local.model.Sensor;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.ui.record.RecordActivity;
import com.lorravan.smartdiaper.util.EventsManager;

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

public class ChartFragment extends Fragment implements RadioGroup.OnCheckedChangeListener{
    public static String TAG = "ChartFragment";
    /**
     * Static drawable id for the clock face; changeClockBackground and clock() switch it between
     * sun and moon, and because it is static the choice is shared by every instance.
     */
    public static int img = R.drawable.clock_sun;
    /**
     * Query window set by setDates: mEndDate is 23:59:59 of the chosen day, and mStartDate is
     * 00:00:00 of that day, of six days earlier, or one month earlier depending on the frequency.
     */
    Date mStartDate = new Date();
    Date mEndDate = new Date();
    /**
     * Current view mode; the receiver drops results whose FREQUENCY extra differs from this
     * value's getValue().
     */
    EventsManager.EventFrequencyType mFrequencyType = EventsManager.EventFrequencyType.Daily;
    String mSensorName =  "UNKNOWN";
    /**
     * Static, so a UUID set by one instance or by the device-changed broadcast is seen by all; it
     * keys the empty clock cache and the EventsManager query in requestEventsInfo.
     */
    static String mSensorUUID =  "UNKNOWN";
    /**
     * Last retrieved events, keyed by timestamp, with the event type's int value; null until the
     * first accepted EventsRetrievedNotification, so done() can pass null extras before then.
     */
    HashMap<Date, Integer> mEventDates = null;
    /**
     * Per-type totals from getTotalEventCounts, also null until the first accepted result.
     */
    HashMap<EventsManager.EventType, Integer> mEventCounts = null;

    @BindView(R.id.soilage_content)
    TextView dailyLogAlarmsCountTextView;
    @BindView(R.id.soilage_label)
    TextView dailyLogAlarmsCountLabel;
    @BindView(R.id.diaper_content)
    TextView dailyLogDiaperChangeCountTextView;
    @BindView(R.id.diaper_label)
    TextView dailyLogDiaperChangeCountLabel;
    @BindView(R.id.delay_content)
    TextView dailyLogAverageDelayTimeTextView;
    @BindView(R.id.delay_label)
    TextView dailyLogAverageDelayTimeLabel;
    @BindView(R.id.date_selected)
    RadioGroup dateRadioGroup;
    @BindView(R.id.clock)
    ClockView clockView;
    @BindView(R.id.date_title)
    TextView dateTitleTextView;
    @BindView(R.id.chart)
    BarChart chart;
    @BindView(R.id.record_button)
    Button recordButton;

    /**
     * Returns a new instance on each call with no arguments; all state starts from the field
     * defaults.
     */
    public static ChartFragment getInstance() {
        ChartFragment chartFragment = new ChartFragment();
        return chartFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(String.valueOf(InAppMessageID.UISelectedDeviceChangedNotification));
        intentFilter.addAction(String.valueOf(InAppMessageID.EventsRetrievedNotification));
        // Registered on the activity with RECEIVER_NOT_EXPORTED, so broadcasts from other apps are
        // not delivered; onDestroy unregisters it from the same activity, so the two calls must
        // stay paired.
        ContextCompat.registerReceiver(getActivity(), mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onResume() {
        // Each resume picks the sun or moon face from the current time, matches clock and chart
        // visibility to the checked radio button, reattaches the listener, then relabels the
        // record button.
        super.onResume();
        changeClockBackground();
        initDateRadioGroup();
        changeRecordButtonText();
    }

    public Date getEndDate() {
        return mEndDate;
    }


    /**
     * Per-day buckets for the weekly chart, keyed by local midnight; initEventDatesData replaces
     * both maps with identical keys, which refreshBarChart relies on to pair alarm and change bars
     * by index.
     */
    private HashMap<Date,Integer> mEventDatesAlarms = new HashMap<Date, Integer>();
    private HashMap<Date,Integer> mEventDatesChanges = new HashMap<Date, Integer>();

    /**
     * Orders entry-set arrays by Date key, ascending; the elements must be Map.Entry<Date,
     * Integer> or the casts throw ClassCastException.
     */
    public static final Comparator<Object> DATE_ORDER_COMPARATOR = new Comparator<Object>() {
        public int compare(Object event1, Object event2) {

            Map.Entry<Date, Integer> e1 = (Map.Entry<Date, Integer>) event1;
            Map.Entry<Date, Integer> e2 = (Map.Entry<Date, Integer>) event2;

            return e1.getKey().compareTo(e2.getKey());
        }
    };
    /**
     * Makes one left-to-right pass, swapping each adjacent pair of entries whose dates are out of
     * order.
     */
    void sortByDate(Object[] sortArray) {
        for(int i=0; i < sortArray.length; i++) {
            int j = i + 1;
            if(j == sortArray.length) {
                break;
            }

            Map.Entry<Date, Integer> e1 = (Map.Entry<Date, Integer>) sortArray[i];
            Map.Entry<Date, Integer> e2 = (Map.Entry<Date, Integer>) sortArray[j];
            Date eventDate1 = e1.getKey();
            Date eventDate2 = e2.getKey();
            if(eventDate1.after(eventDate2) == true) {
                sortArray[j] = e1;
                sortArray[i] = e2;
            }
        }

    }

    /**
     * Builds the weekly grouped bar chart. Both bucket arrays are sorted by day, so index i is the
     * same day in each; alarms form the first data set and changes the second. The x-axis
     * formatter gets the sorted alarm array, so label i names day i. Called only from mReceiver's
     * weekly branch, after mEventDates is set.
     */
    public void refreshBarChart() {
        initEventDatesData();
        Object[] setArrayAlarm = mEventDatesAlarms.entrySet().toArray();
        Object[] setArrayChanges = mEventDatesChanges.entrySet().toArray();
        Arrays.sort(setArrayAlarm, DATE_ORDER_COMPARATOR);
        Arrays.sort(setArrayChanges, DATE_ORDER_COMPARATOR);


        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>(); // count appearances
        ArrayList<BarEntry> yVals2 = new ArrayList<BarEntry>(); // count appearances
        Map.Entry a,b;



        // With the block below, this gives each index from 0 to length-1 one entry in each list,
        // and nothing for an empty array; setArrayChanges is read with the alarm array's indices,
        // which works because both maps hold the same keys.
        for(int i=0; i < setArrayAlarm.length - 1; i++) {

            a = (Map.Entry)setArrayAlarm[i];
            yVals1.add(new BarEntry((float)i, ((Integer)a.getValue()).intValue()));
            int alarmCount = ((Integer)a.getValue()).intValue();

            b = (Map.Entry)setArrayChanges[i];
            yVals2.add(new BarEntry((float)i, ((Integer)b.getValue()).intValue()));
            int diaperChangtCount = ((Integer)b.getValue()).intValue();
        }

        if(setArrayAlarm.length > 0) {
            a = (Map.Entry)setArrayAlarm[setArrayAlarm.length - 1];
            yVals1.add(new BarEntry((float)(setArrayAlarm.length - 1), ((Integer)a.getValue()).intValue()));
            int alarmCount = ((Integer)a.getValue()).intValue();

            b = (Map.Entry)setArrayChanges[setArrayAlarm.length - 1];
            yVals2.add(new BarEntry((float)(setArrayAlarm.length - 1), ((Integer)b.getValue()).intValue()));
            int diaperChangtCount = ((Integer)b.getValue()).intValue();
        }

        BarDataSet set1, set2;

        set1 = new BarDataSet(yVals1, getString(R.string.soil_alarm));

        String color1 = "#F46049"; //ARGB: FFF46049
        String colorstr1 = color1.replaceFirst("^0x", "#");
        int colorValue1 = Integer.parseInt(colorstr1.replaceFirst("^#", ""), 16);
        // Color.parseColor on a six-digit #RRGGBB string gives an opaque colour; this value is
        // applied to the alarm bars.
        colorValue1 = Color.parseColor(color1);
        set1.setColor(colorValue1);

        set2 = new BarDataSet(yVals2, getString(R.string.soilage_events_detected));

        String color2 ="#42BDCC";//ARGB: FF42BDCC
        String colorstr2 = color2.replaceFirst("^0x", "#");
        int colorValue2 = Integer.parseInt(colorstr2.replaceFirst("^#", ""), 16);
        colorValue2 = Color.parseColor(color2);
        set2.setColor(colorValue2);

        BarData data = new BarData();
        data.setBarWidth(0.45f);
        data.addDataSet(set1);
        data.addDataSet(set2);


        chart.setData(data);
        // Each group is 2 × (0.45 + 0.02) + 0.06 = 1.0 x units wide, so from 0 day i spans i to
        // i+1 and its centred label sits at i + 0.5, which MyXValueFormatter maps back to index i;
        // groupBars works on the data just set, so it follows setData.
        chart.groupBars(0f, 0.06f, 0.02f);
        chart.setContentDescription("");
        chart.setDescription("");
        chart.setPinchZoom(false);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);
        chart.setNoDataTextDescription(getString(R.string.no_data));
        chart.setNoDataText(getString(R.string.no_data));

        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setCenterAxisLabels(true);
        chart.getXAxis().setDrawGridLines(false);
        // One-unit granularity keeps one x label per day group.
        chart.getXAxis().setGranularity((float)1);

        AxisValueFormatter format = chart.getXAxis().getValueFormatter();
        // Labels come from the same sorted array used for the bars, which keeps label i under bar
        // group i.
        chart.getXAxis().setValueFormatter(new MyXValueFormatter(setArrayAlarm));

        chart.getAxisLeft().setLabelCount(10);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setDrawAxisLine(true);
        chart.getAxisLeft().setAxisMinValue(0);
        chart.getAxisLeft().setGranularity((float)1);   //讓Y軸都是整數

        chart.getAxisRight().setEnabled(false);
        chart.setSelected(false);
        chart.setTouchEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setMaxVisibleValueCount(1);
        chart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
        chart.getLegend().setForm(Legend.LegendForm.CIRCLE);

        chart.invalidate();
    }


    /**
     * Runs on each resume; pattern "a" with Locale.US yields "AM" or "PM" whatever the user's
     * locale, so the face follows the device's current time.
     */
    private void changeClockBackground() {
        // check if it's morning/afternoon now when come back from other activity
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("a", Locale.US);
        String s = sdf.format(date);
        // if afternoon, set clock img to moon
        if (s.equals("PM"))
            img = R.drawable.clock_moon;
        else
            img = R.drawable.clock_sun;
        // Redraws the clock after img changes.
        clockView.invalidate();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregisters from the activity it was registered on in onCreate; getActivity() must still
        // be attached at this point.
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Turns event timestamps into clock positions relative to mStartDate and caches them per UUID
     * as a Gson-serialized Daily, with the first 12 hours in the morning list and the rest in the
     * night list. Example: 03:00 after start gives 10800 s and angle 90; 15:00 gives 54000 − 43200
     * = 10800 s and angle 90 in the evening list.
     */
    private void setData(String uuid, HashMap<Date, Integer> dateList) {
        long startTimeInSeconds = mStartDate.getTime() / 1000;

        ArrayList<DailyRecord> morning = new ArrayList<>();
        ArrayList<DailyRecord> evening = new ArrayList<>();

        for (Map.Entry<Date, Integer> e : dateList.entrySet()) {
            long second = (e.getKey().getTime() / 1000) - startTimeInSeconds;
            // Events at or before the start instant are skipped; with the daily window of about 24
            // hours the angle stays between 0 and 359.
            if(second <= 0) continue;


            DailyRecord record = new DailyRecord();
            // The record's type is the event type's int value, as stored in the map.
            record.setType(e.getValue());

            if (second < 43200) {// <12 hours
                record.setAngle((int) (second / 120));  // 30 degrees per hour
                morning.add(record);
            } else {
                record.setAngle((int) ((second - 43200) / 120));
                evening.add(record);
            }
        }

        // set to cache
        Daily daily = new Daily();
        daily.setDailyRecordMorning(morning);
        daily.setDailyRecordNight(evening);

        Gson gson = new Gson();
        // Replaces the empty Daily that requestEventsInfo cached for this UUID with the real
        // records.
        ClockRecordsCacheManager.getInstance().setDaily(uuid,gson.toJson(daily));
    }

    /**
     * Clears hour, minute, second and millisecond in the default time zone, so every instant of a
     * day maps to one key; initEventDatesData uses this to match events to day buckets.
     */
    private Date getDateAtMidnight(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Rebuilds the weekly buckets from scratch: one zero entry per calendar day from mStartDate to
     * mEndDate, then one increment per event on its day. For Monday 00:00:00 to Sunday 23:59:59
     * the first loop adds seven keys, Monday through Sunday. In any mode other than Weekly both
     * maps stay empty.
     */
    private void initEventDatesData() {
        mEventDatesAlarms = new HashMap<Date, Integer>();
        mEventDatesChanges = new HashMap<Date, Integer>();

        if(mFrequencyType == EventsManager.EventFrequencyType.Weekly){

            Date indexDate = mStartDate;
            Date endDate = mEndDate;

            while(indexDate.compareTo(endDate) < 0) {
                if(indexDate.compareTo(endDate) == 0) {
                    break;
                }

                Date dateMidnight = getDateAtMidnight(indexDate);
                mEventDatesAlarms.put(dateMidnight, 0);
                mEventDatesChanges.put(dateMidnight, 0);

                Calendar c = Calendar.getInstance();
                c.setTime(dateMidnight);
                // Steps by calendar date from the normalized midnight rather than by a fixed 24
                // hours, so a day with a daylight-saving shift still advances one date.
                c.add(Calendar.DATE, 1);
                indexDate = c.getTime();
            }

            // mEventDates must be non-null here; events whose day has no bucket are not counted,
            // with alarms skipped silently and diaper changes logged.
            for( Map.Entry<Date, Integer> e : mEventDates.entrySet()) {
                EventsManager.EventType type = EventsManager.EventType.fromInt(e.getValue());
                Date eventDate = getDateAtMidnight(e.getKey());

                if(type.equals(EventsManager.EventType.ALARM)) {
                    Integer alarmCount = mEventDatesAlarms.get(eventDate);
                    if(alarmCount != null) mEventDatesAlarms.put(eventDate, alarmCount+1);
                }else if(type.equals(EventsManager.EventType.DIAPER_CHANGE)) {
                    Integer changesCount = mEventDatesChanges.get(eventDate);
                    if(changesCount != null) {
                        mEventDatesChanges.put(eventDate, changesCount.intValue() + 1);
                    }else {
                        Log.e(TAG, "initEventDatesData: Null data for " + eventDate);
                    }

                }

            }

        }

    }

    /**
     * Tallies how many entries carry each type; a type with no events gets no key, so callers
     * treat a null lookup as zero. Example: ALARM, ALARM, DIAPER_CHANGE gives {ALARM=2,
     * DIAPER_CHANGE=1}.
     */
    private HashMap<EventsManager.EventType, Integer> getTotalEventCounts(HashMap<Date, Integer> eventDates){
        HashMap<EventsManager.EventType, Integer> eventCounts = new HashMap<EventsManager.EventType, Integer>();
        for( Map.Entry<Date, Integer> e : eventDates.entrySet()) {
            EventsManager.EventType type = EventsManager.EventType.fromInt(e.getValue());
            if(eventCounts.get(type) == null){
                eventCounts.put(type, 1);
            }else {
                eventCounts.put(type, eventCounts.get(type) + 1);
            }
        }

        return eventCounts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout params from a container are applied.
        View view = inflater.inflate(R.layout.chart_fragment, null);
        ButterKnife.bind(this, view);

        // Must follow bind because setDates writes dateTitleTextView; it only sets today's window
        // in the current mode and does not fetch events.
        setDates(mFrequencyType, new Date());
        return view;
    }

    /**
     * Toggles the static face by hand; changeClockBackground sets it from the clock again on the
     * next resume.
     */
    @OnClick(R.id.clock)
    public void clock(View view) {
        if(img == R.drawable.clock_sun)
            img = R.drawable.clock_moon;
        else
            img = R.drawable.clock_sun;
        clockView.invalidate();
    }

    /**
     * Passes the raw events, the per-type totals, the frequency's string value and the weekly
     * buckets as Serializable extras; the weekly maps hold the last buckets refreshBarChart built,
     * or are empty if it has not run.
     */
    @OnClick(R.id.record_button)
    public void done(View view) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), RecordActivity.class);
        intent.putExtra("EVENT_COUNTS", mEventCounts);
        intent.putExtra("EVENT_DATES", mEventDates);
        intent.putExtra("FREQUENCY", mFrequencyType.getValue());
        intent.putExtra("WEEKLY_ALARMS", mEventDatesAlarms);
        intent.putExtra("WEEKLY_CHANGES", mEventDatesChanges);
        getActivity().startActivity(intent);
    }

    /**
     * Sets the window to end at 23:59:59 of newDate. For Weekly, setting DATE to day minus 6
     * relies on Calendar's lenient rollover, e.g. 3 March gives 25 February in a non-leap year,
     * covering seven days inclusive. Monthly moves the month back one and leaves the title as it
     * was.
     */
    private void setDates(EventsManager.EventFrequencyType type, Date newDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(newDate);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        mEndDate = c.getTime();

        Calendar cal = Calendar.getInstance();
        cal.setTime(newDate);

        // Short date in the default locale, used in both the weekly and the daily title.
        String endDateString = DateFormat.getDateInstance(DateFormat.SHORT).format(mEndDate);

        switch (type) {
            case Weekly: {
                cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 6);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                mStartDate = cal.getTime();

                String startDateString = DateFormat.getDateInstance(DateFormat.SHORT).format(mStartDate);


                dateTitleTextView.setText(startDateString + " "+ getString(R.string.to) +  " " + endDateString);
             } break;
            case Monthly: {
                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                mStartDate = cal.getTime();
            } break;
            // Reached by Daily: the window is the single day of newDate.
            default:
            {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                mStartDate = cal.getTime();
                dateTitleTextView.setText(endDateString);
            }
        }

    }

    /**
     * When the page becomes visible, takes the current sensor from SensorDeviceManager if there is
     * one, otherwise keeps the previous name and UUID, then starts a fetch.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Sensor sensorDevice = SensorDeviceManager.getInstance().getCurrentSensor();
            if(sensorDevice != null) {
                mSensorName = sensorDevice.getName();
                mSensorUUID = sensorDevice.getUUID();
            }

            requestEventsInfo();
            Log.d(TAG, "setUserVisibleHint");
        }
    }

    /**
     * Recomputes the window in the current mode, then fetches; onCheckedChanged passes mEndDate,
     * so a mode switch keeps the same last day.
     */
    public void refreshWithNewDate(Date newDate) {
        setDates(mFrequencyType, newDate);
        requestEventsInfo();
    }


    /**
     * Blanks the display before fetching: the counters show "-", an empty Daily is cached for the
     * current UUID so the clock has no records, and the chart gets empty data. It then requests
     * ALARM and DIAPER_CHANGE events for the window; the counters are filled later in mReceiver's
     * EventsRetrievedNotification branch.
     */
    public void requestEventsInfo() {
        dailyLogDiaperChangeCountTextView.setText("-");
        dailyLogAlarmsCountTextView.setText("-");
        dailyLogAverageDelayTimeTextView.setText("-");


        Daily daily = new Daily();
        daily.setDailyRecordMorning(new ArrayList<DailyRecord>());
        daily.setDailyRecordNight(new ArrayList<DailyRecord>());

        Gson gson = new Gson();
        String json = gson.toJson(daily);
        ClockRecordsCacheManager.getInstance().setDaily(mSensorUUID, json);
        clockView.invalidate();

        BarData data = new BarData();
        chart.setData(data);
        chart.invalidate();

        Collection<Integer> events = new ArrayList<Integer>();
        events.add(EventsManager.EventType.ALARM.getValue());
        events.add(EventsManager.EventType.DIAPER_CHANGE.getValue());
        EventsManager.getInstance().getEvents(mSensorUUID, events, mFrequencyType, mStartDate, mEndDate);

    }



    /**
     * mFrequencyType is set before refreshWithNewDate because setDates and the fetch both read it;
     * any other checked id keeps the old mode but still triggers a refresh.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.daliy: {
                clockView.setVisibility(View.VISIBLE);
                chart.setVisibility(View.GONE);
                mFrequencyType = EventsManager.EventFrequencyType.Daily;
                dailyLogAlarmsCountLabel.setText(R.string.soil_alarm);
                dailyLogDiaperChangeCountLabel.setText(R.string.soilage_events_detected);
                dailyLogAverageDelayTimeLabel.setText(R.string.average_delay_minutes);
            } break;

            case R.id.week: {

                clockView.setVisibility(View.GONE);
                chart.setVisibility(View.VISIBLE);

                mFrequencyType = EventsManager.EventFrequencyType.Weekly;
                // Weekly labels become per-day averages, matching the divide-by-7 values the
                // receiver shows in this mode.
                dailyLogAlarmsCountLabel.setText(R.string.avg_daily_soilage_events);
                dailyLogDiaperChangeCountLabel.setText(R.string.avg_daily_diaper_changes);
                dailyLogAverageDelayTimeLabel.setText(R.string.average_delay_minutes);



            } break;
        }

        refreshWithNewDate(mEndDate);

        changeRecordButtonText();
    }

    /**
     * Matches visibility to the checked button before attaching the listener; attaching it does
     * not fire it, so resuming starts no fetch here.
     */
    private void initDateRadioGroup() {
        if (dateRadioGroup.getCheckedRadioButtonId() == R.id.daliy) {
            clockView.setVisibility(View.VISIBLE);
            chart.setVisibility(View.GONE);

        } else {
            clockView.setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);

        }
        dateRadioGroup.setOnCheckedChangeListener(this);
    }

    /**
     * The null check covers calls before views are bound; ids other than daliy and week leave the
     * text unchanged.
     */
    private void changeRecordButtonText() {
        if (dateRadioGroup != null) {
            int recordButtonId = dateRadioGroup.getCheckedRadioButtonId();
            switch (recordButtonId) {
                case R.id.daliy:
                    recordButton.setText(getResources().getString(R.string.text_daily_log));
                    break;
                case R.id.week:
                    recordButton.setText(getResources().getString(R.string.weekly_log));
                    break;
            }
        }
    }

    /**
     * Checks both registered actions in turn: a device change stores the new name and UUID and
     * then redraws the clock; an events result updates the clock cache, the counters and, in
     * weekly mode, the chart.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(String.valueOf(InAppMessageID.UISelectedDeviceChangedNotification))) {
                mSensorName = intent.getStringExtra("NAME");
                mSensorUUID = intent.getStringExtra("UUID");
            }

            if (intent.getAction().equals(String.valueOf(InAppMessageID.EventsRetrievedNotification))) {
                Log.d(TAG, "onReceive: EventsRetrievedNotification");
                String frequencyString = intent.getStringExtra("FREQUENCY");
                if (!mFrequencyType.getValue().equals(frequencyString)){
                    return;//only process events with target frequency type
                }

                // The cache key comes from the intent's UUID, not from mSensorUUID.
                String uuid = intent.getStringExtra("UUID");
                EventsManager.EventFrequencyType frequencyType = EventsManager.EventFrequencyType.fromString(intent.getStringExtra("FREQUENCY"));
                int count = intent.getIntExtra("COUNT", 0);
                mEventDates = (HashMap<Date, Integer>) intent.getSerializableExtra("EVENT_DATES");
                setData(uuid, mEventDates);
                // Sorting by timestamp is needed because getAverageDelayTimeInSeconds pairs each
                // alarm with the next change in time, and HashMap order is arbitrary.
                Object[] entrys = mEventDates.entrySet().toArray();
                Arrays.sort(entrys, DATE_ORDER_COMPARATOR);
                int averageDelayTimeInSeconds = getAverageDelayTimeInSeconds(entrys);
                float averageDelayTimeInMinutes = averageDelayTimeInSeconds/60.f;
                // Whole minutes rounded half up, e.g. 450 s gives 7.5 and then "8"; the result is
                // "0" when no alarm was followed by a change.
                String averageDelayTimeInMinutesString = String.format("%.0f", averageDelayTimeInMinutes);

                mEventCounts = getTotalEventCounts(mEventDates);
                Integer tmpALARM  = mEventCounts.get(EventsManager.EventType.ALARM);
                Integer tmpDiaperChange = mEventCounts.get(EventsManager.EventType.DIAPER_CHANGE);

                // Daily mode shows raw totals, with a missing type shown as "0".
                if(mFrequencyType.equals(EventsManager.EventFrequencyType.Daily)) {
                    clockView.invalidate();
                    dailyLogAlarmsCountTextView.setText((tmpALARM == null)? "0":Integer.toString(tmpALARM));
                    dailyLogDiaperChangeCountTextView.setText((tmpDiaperChange == null)? "0":Integer.toString(tmpDiaperChange));
                    dailyLogAverageDelayTimeTextView.setText(averageDelayTimeInMinutesString);
                } else if(mFrequencyType.equals(EventsManager.EventFrequencyType.Weekly)) {
                    refreshBarChart();
                    chart.invalidate();

                    // Weekly mode divides totals by 7 to get a per-day average, e.g. 10 alarms
                    // gives 1.428… and then "1.4".
                    float averageAlarmCount = (tmpALARM == null)? 0:tmpALARM/7.0f;
                    Log.w(TAG, "onReceive: diaperSoilageEventsCount " + tmpALARM);
                    Log.w(TAG, "onReceive: diaperChangeEventsCount " + tmpDiaperChange);

                    float averageDailyChangeCount = (tmpDiaperChange == null)? 0:tmpDiaperChange/7.0f;

                    String strAverageAlarmCount = String.format("%.1f",averageAlarmCount);
                    dailyLogAlarmsCountTextView.setText((tmpALARM == null)?"0":strAverageAlarmCount);

                    String strAverageDailyChangeCountCount = String.format("%.1f",averageDailyChangeCount);
                    dailyLogDiaperChangeCountTextView.setText((tmpDiaperChange == null)? "0":strAverageDailyChangeCountCount);

                    dailyLogAverageDelayTimeTextView.setText(averageDelayTimeInMinutesString);

                }

            }

            if (intent.getAction().equals(String.valueOf(InAppMessageID.UISelectedDeviceChangedNotification))) {
                if(clockView != null) clockView.invalidate();
            }
        }
    };

    /**
     * Averages the gap between an alarm and the next diaper change over entries already sorted by
     * date. The first alarm after a reset opens a pending interval, and later alarms do not move
     * it; a change closes it and adds the gap, while a change with no open alarm is ignored.
     * Example: alarms at 10:00 and 10:05, changes at 10:20 and 10:30, then an alarm at 11:00 and a
     * change at 11:10 give gaps of 1200 s and 600 s, so 900 s.
     */
    public int getAverageDelayTimeInSeconds(Object[] entries) {
        // new Date(0) marks that no alarm is pending.
        Date alarmDate = new Date(0);
        int counter = 0;
        int averageDelaySeconds = 0;

        for(int i=0; i < entries.length; i++) {
            Map.Entry<Date, Integer> e = (Map.Entry<Date, Integer>)entries[i];
            EventsManager.EventType type = EventsManager.EventType.fromInt(e.getValue().intValue());

            if(type.equals(EventsManager.EventType.ALARM)) {
                if (alarmDate.compareTo(new Date(0)) == 0) alarmDate = e.getKey();

            } else if(type.equals(EventsManager.EventType.DIAPER_CHANGE)) {

                if(alarmDate.compareTo(new Date(0)) != 0) {
                    long timeDelayInMiliseconds = e.getKey().getTime() - alarmDate.getTime();

                    averageDelaySeconds += TimeUnit.MILLISECONDS.toSeconds(timeDelayInMiliseconds);
                    counter++;
                    //reset
                    alarmDate = new Date(0);
                }
            }
        }

        // Integer division truncates; with no completed pair the result is 0 instead of a division
        // by zero.
        return counter > 0? averageDelaySeconds/counter: 0;
    }

    // set x-axis labels
    public class MyXValueFormatter implements AxisValueFormatter {

        /**
         * One label per sorted day, with index i matching bar group i.
         */
        private ArrayList<String> mValues;

        public MyXValueFormatter(Object[] dateArray) {
            mValues = new ArrayList<>();

            android.text.format.DateFormat.getDateFormat(DiaperApplication.getInstance());
            android.text.format.DateFormat.getDateFormat(DiaperApplication.getInstance());


            for(int i=0; i < dateArray.length; i++) {
                Map.Entry<Date, Integer> e1 = (Map.Entry<Date, Integer>)dateArray[i];
                Date eventDate = e1.getKey();

                Calendar c = Calendar.getInstance();
                c.setTime(eventDate);

                // Abbreviated weekday and two-digit day of month in the default locale, e.g.
                // "Mon(03)".
                SimpleDateFormat sdf = new SimpleDateFormat("EEE(dd)");
                mValues.add(sdf.format(eventDate));
            }
    }

        /**
         * Maps an axis position to a label by its integer part, so the centred label at 2.5
         * returns index 2; values below 1, negatives included, give index 0, and values of 6 or
         * more give index 6, so the list needs seven labels, as the weekly window provides.
         */
        @Override
        public String getFormattedValue(float value, AxisBase axis) {


            if(value < 1) return mValues.get(0);
            else if(value < 2) return mValues.get(1);
            else if(value < 3) return mValues.get(2);
            else if(value < 4) return mValues.get(3);
            else if(value < 5) return mValues.get(4);
            else if(value < 6) return mValues.get(5);
            else return mValues.get(6);

        }

        @Override
        public int getDecimalDigits() {
            // No decimal digits, since the labels are day names.
            return 0;
        }

    }
}
