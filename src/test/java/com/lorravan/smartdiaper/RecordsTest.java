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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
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
    String mac = EventRows.newMac();
    String id = mac.replace(":", "-");
    Date alarm = at(0, 9, 0);
    Date change = at(0, 9, 30);
    try {
      EventRows.add(id, 2, alarm);
      EventRows.add(id, 1, change);
      EventRows.add(id, 1, at(-1, 20, 0));
      EventRows.add(id, 1, at(-1, 22, 0));
      MainActivity main = Pairing.pair(mac, "Amy").main.get();
      ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tl)).getChildAt(0);
      tabs.getChildAt(1).performClick();
      TextView changes = main.findViewById(R.id.diaper_content);
      EventRows.await(() -> "1".equals(changes.getText().toString()));

      RecordActivity daily = openRecords(main);
      assertEquals(daily.getString(R.string.text_daily_log), ((TextView) daily.findViewById(R.id.title)).getText());
      java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(daily);
      assertEquals(List.of("Soil alarm " + time.format(alarm), "Soilage events detected " + time.format(change)),
          rows(daily));

      main.findViewById(R.id.week).performClick();
      EventRows.await(() -> "0.4".equals(changes.getText().toString()));
      RecordActivity weekly = openRecords(main);
      assertEquals(weekly.getString(R.string.weekly_log), ((TextView) weekly.findViewById(R.id.title)).getText());
      List<String> rows = rows(weekly);
      assertEquals(14, rows.size());
      SimpleDateFormat day = new SimpleDateFormat("MMM d ");
      assertEquals(List.of(day.format(at(-1, 0, 0)) + "Soil alarm 0", day.format(at(-1, 0, 0)) + "Soilage events detected 2",
          day.format(alarm) + "Soil alarm 1", day.format(alarm) + "Soilage events detected 1"), rows.subList(10, 14));
    } finally {
      EventRows.remove(id);
    }
  }

  /** Taps the chart's record button and opens the screen it starts. */
  private static RecordActivity openRecords(MainActivity main) {
    main.findViewById(R.id.record_button).performClick();
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    return Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
  }

  /** Each row's title and count (daily: event and time). */
  private static List<String> rows(RecordActivity records) {
    ListView list = records.findViewById(R.id.list);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      rows.add(((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.count)).getText());
    }
    return rows;
  }

  private static Date at(int days, int hour, int minute) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, days);
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, minute);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTime();
  }
}
