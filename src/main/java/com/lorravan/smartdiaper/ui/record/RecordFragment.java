/*
 * Builds the record list from extras on the host activity's intent, chosen by a frequency string.
 * For Daily, each entry maps an event's time to an event type code and is shown as the type title
 * and the time of day. For Weekly, two date-to-count maps, alarms and changes, are merged, sorted
 * by date and shown as month-day-title rows with their counts. onCreateView reads the extras,
 * builds the adapter through FormatAndSetData, then sets column headers to match.
 */
package com.lorravan.smartdiaper.ui.record;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.ui.BaseFragment;
import com.lorravan.smartdiaper.ui.chart.ChartFragment;
import com.lorravan.smartdiaper.util.EventsManager.EventFrequencyType;
import com.lorravan.smartdiaper.util.EventsManager.EventType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RecordFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";

    private static final String ARG_PARAM2 = "param2";

    public static String TAG = RecordFragment.class.getSimpleName();

    @BindView(R.id.list)
    ListView listView;

    RecordAdapter recordAdapter;

    private String mParam1;

    private String mParam2;

    /**
     * Filled from the EVENT_DATES extra; for Daily each key is an event's time and each value an
     * EventType code.
     */
    HashMap<Date, Integer> mEventDates = null;

    HashMap<EventType, Integer> mEventCounts = null;

    EventFrequencyType mFrequency = EventFrequencyType.Daily;

    /**
     * Weekly counts per date, replaced in onCreateView by the WEEKLY_ALARMS and WEEKLY_CHANGES
     * extras.
     */
    private HashMap<Date, Integer> mEventDatesAlarms = new HashMap<Date, Integer>();

    private HashMap<Date, Integer> mEventDatesChanges = new HashMap<Date, Integer>();


    public static RecordFragment newInstance(String param1, String param2) {
        RecordFragment fragment = new RecordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public RecordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.record_fragment, null);
        ButterKnife.bind(this, view);

        // The layout's android.R.id.empty view is shown instead of the list while the adapter has
        // no rows.
        if (listView != null) {
            listView.setEmptyView(view.findViewById(android.R.id.empty));
        }

        Intent intent = getActivity().getIntent();
        mEventDates = (HashMap<Date, Integer>) intent.getSerializableExtra("EVENT_DATES");
        mEventCounts = (HashMap<EventType, Integer>) intent.getSerializableExtra("EVENT_COUNTS");
        // The frequency must be set before FormatAndSetData, which branches on it and hands it to
        // the adapter.
        mFrequency = EventFrequencyType.fromString(intent.getStringExtra("FREQUENCY"));
        mEventDatesAlarms=(HashMap<Date, Integer>)intent.getSerializableExtra("WEEKLY_ALARMS");
        mEventDatesChanges=(HashMap<Date, Integer>)intent.getSerializableExtra("WEEKLY_CHANGES");
        FormatAndSetData();
        if (recordAdapter != null)
            listView.setAdapter(recordAdapter);

        TextView tv_col1_header = (TextView) view.findViewById(R.id.record_table_col1_header);
        TextView tv_col2_header = (TextView) view.findViewById(R.id.record_table_col2_header);

        // Daily gets the daily-log title and a time column, Weekly the weekly-log title and a
        // frequency column, matching the row contents built in FormatAndSetData.
        if (EventFrequencyType.Daily.equals(mFrequency)) {
            tv_col1_header.setText(getString(R.string.text_daily_log));
            tv_col2_header.setText(getString(R.string.time));
        } else if (EventFrequencyType.Weekly.equals(mFrequency)) {
            tv_col1_header.setText(getString(R.string.weekly_log));
            tv_col2_header.setText(getString(R.string.text_frequency));
        }


        return view;
    }

    private void FormatAndSetData() {

        recordAdapter = new RecordAdapter(getContext());
        recordAdapter.setFrequency(mFrequency);
        String tempMonthName = "";
        String tempDayOfMonth = "";

        if (EventFrequencyType.Weekly.equals(mFrequency)) {
            Calendar cal = Calendar.getInstance();
            // changes holds the entries of a copy of mEventDatesChanges.
            Object[] changes = new HashMap<Date, Integer>(mEventDatesChanges).entrySet().toArray();
            int listSize=mEventDatesAlarms.size()+mEventDatesChanges.size();
            Object[] sortedEvents=new Object[listSize];

            // Diaper changes are marked by an offset of 5000 so they can be told apart after merging
            for(int i=0;i<changes.length;i++){
                Map.Entry<Date, Integer> entry = (Map.Entry<Date, Integer>)changes[i];
                // setValue writes through to the copy, not to the intent's map; a change count of
                // 3 becomes 5003. Alarm counts must stay below 5000 or they read as changes.
                entry.setValue(entry.getValue()+5000);
            }

            // Alarm entries fill slots from 0 up to their count and the marked change entries
            // follow; the sort then orders both kinds together by date using ChartFragment's
            // comparator.
            System.arraycopy(mEventDatesAlarms.entrySet().toArray(),0, sortedEvents, 0,mEventDatesAlarms.size());

            System.arraycopy(changes, 0, sortedEvents, mEventDatesAlarms.size(), changes.length);
            Arrays.sort(sortedEvents,ChartFragment.DATE_ORDER_COMPARATOR);


            for(int i=0;i<listSize;i++){
                Map.Entry<Date, Integer> entry = (Map.Entry<Date, Integer>)sortedEvents[i];
                cal.setTime(entry.getKey());

                // The row title is the short month name in the default locale, a space, the day of
                // month, a space and then the event title.
                tempMonthName = new SimpleDateFormat("MMM").format(cal.getTime());
                tempDayOfMonth = "" + cal.get(Calendar.DAY_OF_MONTH);

                String date_title = tempMonthName + " " + tempDayOfMonth + " ";
                Integer freq = entry.getValue();
                // The offset tells the kinds apart: a value of 5003 was a change count of 3, so
                // the row shows the change title with count 3, while a value of 12 stays an alarm
                // count of 12.
                if(freq>=5000){
                    date_title =date_title+ EventType.DIAPER_CHANGE.getTitle();
                    freq=freq-5000;
                }else{
                    date_title =date_title+ EventType.ALARM.getTitle();
                }
                recordAdapter.addItem(new RecordRowItem(date_title, Integer.toString(freq)));
            }

        }
        if (EventFrequencyType.Daily.equals(mFrequency)) {
            // Daily entries are sorted by time, and each row shows the event type's title with the
            // time formatted by DateFormat.getTimeFormat, which follows the device's 12- or
            // 24-hour setting.
            Object[] sorted = mEventDates.entrySet().toArray();
            Arrays.sort(sorted,ChartFragment.DATE_ORDER_COMPARATOR);
            for (int i = 0; i < sorted.length; i++) {
                Map.Entry<Date, Integer> entry = (Map.Entry<Date, Integer>)sorted[i];
                EventType eventType = EventType.fromInt(entry.getValue());
                Date date = entry.getKey();
                String date_title = DateFormat.getTimeFormat(DiaperApplication.getInstance()).format(date);
                recordAdapter.addItem(new RecordRowItem(eventType.getTitle(), date_title));
                // Prints each entry to standard output only; it has no effect on the list.
                System.out.println(entry.getKey() + " = " + entry.getValue());
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
