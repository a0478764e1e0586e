/*
 * Builds a read-only list of recorded events from extras on the host activity's intent.
 * onCreateView binds the list and reads the event maps and the frequency. It then has
 * populateAdapter fill a fresh RecordAdapter, attaches that adapter and labels the two column
 * headers. In weekly mode, alarm counts and diaper-change counts per date are merged into one list
 * sorted by date, with change counts marked by a 5000 offset. In daily mode, each dated event
 * becomes a row showing its type and time.
 */
package tw.com.quaravio.smartdiaper.ui.record;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorravan.smartdiaper.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.ui.chart.ChartFragment;
import com.lorravan.smartdiaper.ui.record.RecordRowItem;
import tw.com.quaravio.smartdiaper.util.EventLogger;

public class RecordFragment extends Fragment {
    public static String TAG = "RecordFragment";

    @BindView(R.id.list) ListView listView;

    /**
     * Daily mode: maps each event time to a type code, which EventType.fromCode turns back into a
     * type.
     */
    HashMap<Date, Integer> eventDates = null;
    HashMap<EventLogger.EventType, Integer> eventCounts = null;
    EventLogger.EventFrequency frequency = EventLogger.EventFrequency.Daily;
    RecordAdapter adapter;

    /**
     * Weekly mode: counts keyed by date. onCreateView replaces these initial empty maps with the
     * intent extras.
     */
    private HashMap<Date, Integer> weeklyAlarms = new HashMap<>();
    private HashMap<Date, Integer> weeklyChanges = new HashMap<>();

    /**
     * Both strings go into the fragment arguments, which Android keeps when it re-creates the
     * fragment.
     */
    public static RecordFragment newInstance(String param1, String param2) {
        RecordFragment fragment = new RecordFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.record_fragment, null);
        ButterKnife.bind(this, view);
        // The ListView shows this empty view whenever its adapter has no rows.
        if (listView != null) {
            listView.setEmptyView(view.findViewById(android.R.id.empty));
        }
        // Data comes from the host activity's intent, not from the fragment arguments.
        // getActivity() is usable here because the fragment is attached while its view is created.
        Intent intent = getActivity().getIntent();
        eventDates = (HashMap<Date, Integer>) intent.getSerializableExtra("EVENT_DATES");
        eventCounts = (HashMap<EventLogger.EventType, Integer>) intent.getSerializableExtra("EVENT_COUNTS");
        // Must be set before populateAdapter, which picks its weekly or daily branch from it. A
        // frequency that matches neither branch yields an adapter with no rows.
        frequency = EventLogger.EventFrequency.fromValue(intent.getStringExtra("FREQUENCY"));
        weeklyAlarms = (HashMap<Date, Integer>) intent.getSerializableExtra("WEEKLY_ALARMS");
        weeklyChanges = (HashMap<Date, Integer>)  intent.getSerializableExtra("WEEKLY_CHANGES");

        populateAdapter();
        if (adapter != null ) {
            listView.setAdapter(adapter);
        }
        TextView col1Header = (TextView) view.findViewById(R.id.record_table_col1_header);
        TextView col2Header = (TextView) view.findViewById(R.id.record_table_col2_header);
        if (EventLogger.EventFrequency.Daily.equals(frequency)) {
            col1Header.setText(getString(R.string.daily_log));
            col2Header.setText(getString(R.string.Time));
        }
        else if (EventLogger.EventFrequency.Weekly.equals(frequency)) {
            col1Header.setText(getString(R.string.weekly_log));
            col2Header.setText(getString(R.string.Frequency));
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Always creates a new adapter, so running this again drops the rows added before.
     */
    private void populateAdapter() {
        adapter = new RecordAdapter(getContext());
        adapter.setFrequency(frequency);

        if (EventLogger.EventFrequency.Weekly.equals(frequency)) {
            final Calendar c = Calendar.getInstance();
            // The array holds the entries of a copy, so setValue below writes the +5000 into the
            // copy, not into weeklyChanges.
            Object[] changes = new HashMap<Date, Integer>(weeklyChanges).entrySet().toArray();
            // Sized for both maps, because every alarm entry and every change entry becomes its
            // own row, even when two share a date.
            Object[] all = new Object[weeklyAlarms.size() + weeklyChanges.size()];

            // Offset change counts by 5000 so they can be told apart from alarms after merging
            for (int i = 0; i < changes.length; i++) {
                Map.Entry<Date, Integer> entry = (Map.Entry<Date, Integer>) changes[i];
                // A change count of 3 becomes 5003 here and shows as 3 again below.
                entry.setValue(entry.getValue() + 5000 );
            }
            // Alarms fill the front of the array and the offset changes fill the rest, until the
            // sort below mixes them by date.
            System.arraycopy(weeklyAlarms.entrySet().toArray(), 0, all, 0, weeklyAlarms.size());
            System.arraycopy(changes, 0, all, weeklyAlarms.size(), changes.length);
            // Ordered with ChartFragment.dateKeyComparator, the same comparator the daily branch
            // uses.
            Arrays.sort(all, ChartFragment.dateKeyComparator);
            for (int i = 0; i < all.length; i++) {
                Map.Entry<Date, Integer> entry = (Map.Entry<Date, Integer>) all[i];
                c.setTime(entry.getKey());
                // Abbreviated month name in the default locale, a space, then the day of the month
                // with no padding.
                String date = new SimpleDateFormat("MMM").format(c.getTime()) + " " + c.get(Calendar.DATE);

                String str = date + getString(R.string.day_suffix);
                str += " " + getString(R.string.avg);

                int count = entry.getValue();
                // Any value of 5000 or more is read as a change. For example, 5003 gives a change
                // row with count 3, while 42 gives an alarm row with count 42.
                if (count >= 5000) {
                    str += EventLogger.EventType.DIAPER_CHANGE.getDisplayName()
                            + getString(R.string.SA_unit_weekly);
                    count -= 5000;
                } else {
                    str += EventLogger.EventType.ALARM.getDisplayName()
                            + getString(R.string.SA_unit_weekly);
                }
                adapter.addEntry(new RecordRowItem(str, Integer.toString(count)));
            }
        }

        if (EventLogger.EventFrequency.Daily.equals(frequency)) {
            // Each entry is one event: its Date key is the time shown and its value is the type
            // code.
            Object[] all = eventDates.entrySet().toArray();
            Arrays.sort(all, ChartFragment.dateKeyComparator);
            for (int i = 0; i < all.length; i++) {
                Map.Entry<Date, Integer> entry = (Map.Entry<Date, Integer>) all[i];
                EventLogger.EventType type = EventLogger.EventType.fromCode(entry.getValue());

                Date date = entry.getKey();
                // getTimeFormat follows the device's 12- or 24-hour setting and is read through
                // the application context.
                String time = DateFormat.getTimeFormat(DiaperApplication.getInstance()).format(date);
                adapter.addEntry(new RecordRowItem(type.getDisplayName() + getString(R.string.SA_unit_daily), time));

                // Writes each entry to standard output, which Android sends to the system log.
                System.out.println(entry.getKey() + " = " + entry.getValue());
            }
        }
    }
}
