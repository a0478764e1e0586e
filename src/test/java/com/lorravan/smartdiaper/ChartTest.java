/*
 * Checks the Chart tab against Events rows written to the Parse server before pairing. It covers
 * the daily figures and clock marks, the week bars, the date picker and the record button's
 * intent, then the pairing rule of getAverageDelayTimeInSeconds on hand-made lists. awaitFigures
 * polls the shown alarm and change counts until they match, because the events arrive
 * asynchronously. The rows are keyed by the MAC with dashes for colons and are deleted in finally.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.lorravan.smartdiaper.data.local.ClockChartDataManager;
import com.lorravan.smartdiaper.data.local.SensorDeviceManager;
import com.lorravan.smartdiaper.data.local.model.DailyRecord;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.ui.chart.ChartFragment;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.ui.record.RecordActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ChartTest {

  private MainActivity main;

  @Test
  public void chartTabShowsDayAndWeekFromEventsWithClockDatePickerAndRecordButton() throws Exception {
    String mac = ParseRest.newMac();
    String id = mac.replace(":", "-");
    try {
      // today: alarm 03:00, change 03:20, alarm 15:00, change 15:40; two days ago: alarms 10:00
      // and 10:05, change 10:35; five days ago: two changes with no alarm before them
      ParseRest.addEvent(id, 2, ParseRest.at(0, 3, 0));
      ParseRest.addEvent(id, 1, ParseRest.at(0, 3, 20));
      ParseRest.addEvent(id, 2, ParseRest.at(0, 15, 0));
      ParseRest.addEvent(id, 1, ParseRest.at(0, 15, 40));
      ParseRest.addEvent(id, 2, ParseRest.at(-2, 10, 0));
      ParseRest.addEvent(id, 2, ParseRest.at(-2, 10, 5));
      ParseRest.addEvent(id, 1, ParseRest.at(-2, 10, 35));
      ParseRest.addEvent(id, 1, ParseRest.at(-5, 8, 0));
      ParseRest.addEvent(id, 1, ParseRest.at(-5, 9, 0));
      main = Pairing.pair(mac, "Amy").main.get();
      // The tab layout's first child holds the tab views; clicking child 1 opens the Chart tab.
      ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tl)).getChildAt(0);
      tabs.getChildAt(1).performClick();

      // Today has 2 alarms and 2 changes, and the 03:00→03:20 and 15:00→15:40 pairs give delays of
      // 20 and 40 minutes, averaging 30.
      awaitFigures("2", "2", "30");
      assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()), text(R.id.date_title));
      // The angles fit 30 degrees per hour plus half a degree per minute on a 12-hour face: 03:00
      // is 90, 03:20 is 90 + 10 = 100, and 15:40 is 110.
      assertEquals("[2@90, 1@100]", marks(ClockChartDataManager.DailyRecordType.MORNING));
      assertEquals("[2@90, 1@110]", marks(ClockChartDataManager.DailyRecordType.NIGHT));
      // The icon is read before the tap, so whichever half was shown, the other one is expected.
      int shown = ChartFragment.img;
      main.findViewById(R.id.clock).performClick();
      assertEquals(shown == R.drawable.clock_sun ? R.drawable.clock_moon : R.drawable.clock_sun, ChartFragment.img);

      main.findViewById(R.id.week).performClick();
      // Averaged over 7 days: 4 alarms give 4/7 ≈ 0.6, 5 changes give 5/7 ≈ 0.7, and the delays
      // 20, 40 and 35 minutes average 31.7, shown as 32; the two changes five days ago have no
      // alarm and add no delay.
      awaitFigures("0.6", "0.7", "32");
      assertEquals(main.getString(R.string.avg_daily_soilage_events), text(R.id.soilage_label));
      BarChart chart = main.findViewById(R.id.chart);
      List<BarDataSet> sets = ((BarData) ReflectionHelpers.getField(chart, "data")).getDataSets();
      // Bars run from oldest to today, so index 6 is today and index 4 is two days ago; set 0
      // counts alarms and set 1 changes, with the two changes from five days ago at index 1.
      assertEquals("[0, 0, 0, 0, 2, 0, 2]", heights(sets.get(0)));
      assertEquals("[0, 2, 0, 0, 1, 0, 2]", heights(sets.get(1)));
      // X value 6.5 falls on today's bar, so its label is today's abbreviated weekday and day of
      // month.
      assertEquals(new SimpleDateFormat("EEE(dd)").format(new Date()),
          chart.getXAxis().getValueFormatter().getFormattedValue(6.5f, chart.getXAxis()));
      assertEquals(main.getString(R.string.weekly_log), text(R.id.record_button));
      assertEquals("Weekly", recordIntent().getStringExtra("FREQUENCY"));

      main.findViewById(R.id.daliy).performClick();
      awaitFigures("2", "2", "30");
      main.findViewById(R.id.calendar).performClick();
      Pairing.idleFor(1);
      // The picker is a platform fragment, found through getFragmentManager under its tag.
      DatePickerDialog picker = (DatePickerDialog) main.getFragmentManager().findFragmentByTag("Datepickerdialog");
      Calendar twoDaysAgo = Calendar.getInstance();
      twoDaysAgo.setTime(ParseRest.at(-2, 0, 0));
      picker.onDayOfMonthSelected(twoDaysAgo.get(Calendar.YEAR), twoDaysAgo.get(Calendar.MONTH),
          twoDaysAgo.get(Calendar.DAY_OF_MONTH));
      // The chosen day reaches the chart only after OK is clicked.
      picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
      // Two days ago: 2 alarms, 1 change, and 35 minutes from the first alarm at 10:00 to the
      // change at 10:35; the 10:05 alarm is not used.
      awaitFigures("2", "1", "35");
      assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(twoDaysAgo.getTime()), text(R.id.date_title));
      assertEquals(main.getString(R.string.text_daily_log), text(R.id.record_button));
      assertEquals("Daily", recordIntent().getStringExtra("FREQUENCY"));

      // that day's week, and a day three weeks back picked before the week's events come in: they
      // come in for the weeks-back range, their alarms on none of its days
      long sent = retrieved();
      main.findViewById(R.id.week).performClick();
      twoDaysAgo.add(Calendar.DATE, -21);
      main.onDateSet(null, twoDaysAgo.get(Calendar.YEAR), twoDaysAgo.get(Calendar.MONTH), twoDaysAgo.get(Calendar.DAY_OF_MONTH));
      ParseRest.await(() -> retrieved() == sent + 4); // each week's empty answer, then its events
      assertEquals("[0, 0, 0, 0, 0, 0, 0]", heights(((BarData) ReflectionHelpers.getField(chart, "data")).getDataSets().get(0)));
    } finally {
      // Deletes by sensor, so all nine rows go even when an assertion failed.
      ParseRest.delete("Events", new JSONObject().put("sensor_uuid", id));
    }
  }

  /** Each change is paired with the first alarm since the last pair; a change with none is skipped. */
  @Test
  public void averageDelayPairsEachChangeWithTheFirstAlarmBeforeIt() {
    ChartFragment chart = new ChartFragment();
    // An empty list, a change with no alarm before it, and an alarm with no change after it all
    // give 0.
    assertEquals(0, chart.getAverageDelayTimeInSeconds(events()));
    assertEquals(0, chart.getAverageDelayTimeInSeconds(events(1, 0, 2, 60)));
    assertEquals(0, chart.getAverageDelayTimeInSeconds(events(2, 0)));
    // alarms at 0 s and 30 s, change at 90 s, change at 100 s (no alarm), alarm 200 s, change 261 s
    assertEquals(75, chart.getAverageDelayTimeInSeconds(events(2, 0, 2, 30, 1, 90, 1, 100, 2, 200, 1, 261)));
  }

  /** Date-ordered entries of (type, second) pairs. */
  private static Object[] events(int... typeAndSecond) {
    List<Object> entries = new ArrayList<>();
    for (int i = 0; i < typeAndSecond.length; i += 2) {
      // Each date is 1000 s plus the given second, in milliseconds, so events(2, 30) is an alarm
      // dated 1,030,000 ms; the entry's value is the type.
      entries.add(new SimpleEntry<>(new Date((1000 + typeAndSecond[i + 1]) * 1000L), typeAndSecond[i]));
    }
    return entries.toArray();
  }


  private void awaitFigures(String alarms, String changes, String delay) throws Exception {
    // Only the counts are polled; the delay is compared once they match, so a wrong delay fails
    // with all three figures in the message.
    ParseRest.await(() -> alarms.equals(text(R.id.soilage_content)) && changes.equals(text(R.id.diaper_content)));
    assertEquals(alarms + " " + changes + " " + delay,
        text(R.id.soilage_content) + " " + text(R.id.diaper_content) + " " + text(R.id.delay_content));
  }

  private static long retrieved() {
    // Counts every broadcast whose action is the events-retrieved message id, from the start of
    // the test on.
    return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
        .filter(i -> String.valueOf(InAppMessageID.EventsRetrievedNotification).equals(i.getAction())).count();
  }

  private String text(int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  /** The clock's marks for a half day, as type@angle. */
  private static String marks(ClockChartDataManager.DailyRecordType half) {
    // Reads the records of the currently selected sensor straight from the data manager rather
    // than from the drawn clock.
    List<DailyRecord> records = ClockChartDataManager.getInstance().getDailyRecord(
        SensorDeviceManager.getInstance().getCurrentSensor().getUUID(), half);
    records.sort(Comparator.comparingInt(DailyRecord::getAngle));
    List<String> marks = new ArrayList<>();
    for (DailyRecord r : records) {
      marks.add(r.getType() + "@" + r.getAngle());
    }
    return marks.toString();
  }

  private static String heights(BarDataSet set) {
    List<Integer> heights = new ArrayList<>();
    for (BarEntry e : set.getEntries()) {
      heights.add((int) e.getY());
    }
    return heights.toString();
  }

  /**
   * Each click starts RecordActivity, read back from the started-activity queue.
   */
  private Intent recordIntent() {
    main.findViewById(R.id.record_button).performClick();
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
    return intent;
  }
}
