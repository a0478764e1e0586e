/*
 * Writes four events for a fresh sensor id straight into the backend, pairs the app with that
 * sensor, then checks the chart tab's daily and weekly record screens against them. Today has an
 * alarm and a change; yesterday has two changes. The finally block deletes every event with that
 * sensor id, so each run leaves the Events class as it found it.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.ui.record.RecordActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RecordsTest {

  @Test
  public void recordsListDailyEventsAndWeeklyCountsUnderTheChartsFrequency() throws Exception {
    String mac = ParseRest.newMac();
    // The app stores the sensor id as the MAC address with dashes, e.g. "C0-FF-EE-4F-09-A2".
    String id = mac.replace(":", "-");
    Date alarm = ParseRest.at(0, 9, 0);
    Date change = ParseRest.at(0, 9, 30);
    try {
      // As the assertions below show, type 2 lists as "Soil alarm" and type 1 as "Soilage events
      // detected".
      ParseRest.addEvent(id, 2, alarm);
      ParseRest.addEvent(id, 1, change);
      // Two changes yesterday, which the weekly list reports as 2 for that day.
      ParseRest.addEvent(id, 1, ParseRest.at(-1, 20, 0));
      ParseRest.addEvent(id, 1, ParseRest.at(-1, 22, 0));
      MainActivity main = Pairing.pair(mac, "Amy").main.get();
      ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tl)).getChildAt(0);
      // The second tab holds the chart with the diaper count.
      tabs.getChildAt(1).performClick();
      TextView changes = main.findViewById(R.id.diaper_content);
      // The await result is not asserted, so a timeout shows up as a failure in the checks that
      // follow.
      ParseRest.await(() -> "1".equals(changes.getText().toString()));

      RecordActivity daily = openRecords(main);
      assertEquals(daily.getString(R.string.text_daily_log), ((TextView) daily.findViewById(R.id.title)).getText());
      // Times are formatted with the device's own time format, so the expected text follows its
      // locale and 12/24-hour setting.
      java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(daily);
      assertEquals(List.of("Soil alarm " + time.format(alarm), "Soilage events detected " + time.format(change)),
          rows(daily));

      main.findViewById(R.id.week).performClick();
      ParseRest.await(() -> "0.4".equals(changes.getText().toString()));
      RecordActivity weekly = openRecords(main);
      assertEquals(weekly.getString(R.string.weekly_log), ((TextView) weekly.findViewById(R.id.title)).getText());
      List<String> rows = rows(weekly);
      // Fourteen rows are two per day over seven days, alarm then change; the last four are
      // yesterday and today.
      assertEquals(14, rows.size());
      // The trailing space separates the date prefix from the row title; the default locale is
      // used, as on screen.
      SimpleDateFormat day = new SimpleDateFormat("MMM d ");
      assertEquals(List.of(day.format(ParseRest.at(-1, 0, 0)) + "Soil alarm 0", day.format(ParseRest.at(-1, 0, 0)) + "Soilage events detected 2",
          day.format(alarm) + "Soil alarm 1", day.format(alarm) + "Soilage events detected 1"), rows.subList(10, 14));
      // made again from the same intent, as when the screen turns: the same counts
      assertEquals(rows, rows(Robolectric.buildActivity(RecordActivity.class, weekly.getIntent()).setup().get()));
    } finally {
      // Runs even when an assertion fails, so no seeded events carry over to later runs.
      ParseRest.delete("Events", new JSONObject().put("sensor_uuid", id));
    }
  }

  /** Taps the chart's record button and opens the screen it starts. */
  private static RecordActivity openRecords(MainActivity main) {
    main.findViewById(R.id.record_button).performClick();
    // Pops the intent this tap started, so each call opens the screen from its own tap.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    return Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
  }

  /** Each row's title and count (daily: event and time). */
  private static List<String> rows(RecordActivity records) {
    ListView list = records.findViewById(R.id.list);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // A null convertView makes the adapter build a new row, so rows can be read without laying
      // out the list.
      View row = list.getAdapter().getView(i, null, list);
      rows.add(((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.count)).getText());
    }
    return rows;
  }

}
