/*
 * Pairs a simulated sensor with its default readings and checks what the status page shows: the
 * humidity, temperature and battery texts, the link icon, and the face and change-button text as
 * humidity rises above the 50 % baseline. It ends by dropping the link and checking the
 * disconnected view. The static text and drawable helpers are also used by DiaperChangeTest.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.lorravan.smartdiaper.sim.SimulatedSensor;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.util.SettingsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LiveStatusTest {

  @Test
  public void pageShowsTheSensorsReportsAndItsFaceFollowsTheComfortLevels() throws Exception {
    ActivityController<MainActivity> main = Pairing.launch();
    // The app ignores readings for 120 s of wall-clock time after a baseline reset; demo mode skips that wait.
    SettingsManager.getInstance().setBooleanProperty(SettingsManager.Settings.DemoMode, true);
    SimulatedSensor sensor = new SimulatedSensor("C0:FF:EE:00:A1:B2");
    Pairing.pair(main, sensor, "Amy");
    MainActivity page = main.get();

    // Readings are shown as they arrive. Until a baseline is taken, the face text is hidden and
    // the page says it is gathering data.
    assertEquals("50.0%", text(page, R.id.humidity_value));
    assertEquals("97.7℉", text(page, R.id.temperature_value));
    assertEquals("81%", text(page, R.id.sensor_battery_text));
    assertEquals(R.drawable.bluetooth, drawable(page, R.id.sensor_status));
    assertEquals(View.GONE, page.findViewById(R.id.status_face_text).getVisibility());
    assertEquals(page.getString(R.string.gathering_ndata), text(page, R.id.txtLastSoilageTimeMessage));

    // After 60 s the 50 % baseline is taken and the gathering message goes away.
    Pairing.idleFor(60);
    assertFace(page, R.drawable.face_level_one, R.string.btn_memo_face_level_1);
    assertEquals(View.GONE, page.findViewById(R.id.txtLastSoilageTimeMessage).getVisibility());
    // 56 % is 112 % of the 50 % baseline and gives level two; 58 %, at 116 %, gives level three.
    sensor.humidity = 56;
    Pairing.idleFor(5);
    assertEquals("56.0%", text(page, R.id.humidity_value));
    assertFace(page, R.drawable.face_level_two, R.string.btn_memo_face_level_2);
    sensor.humidity = 58;
    Pairing.idleFor(5);
    assertFace(page, R.drawable.face_level_three, R.string.btn_memo_face_level_3);

    sensor.dropLink();
    Pairing.idleFor(1);
    // Without a link the humidity shows dashes and the link icon switches drawable.
    assertEquals("--.-", text(page, R.id.humidity_value));
    assertEquals(R.drawable.bluetooth_h, drawable(page, R.id.sensor_status));
    assertEquals(page.getString(R.string.sensor_disconnected_msg), text(page, R.id.status_face_text));
  }

  /** The face and the change button's text for a comfort level, 50 % being the baseline. */
  private static void assertFace(MainActivity page, int face, int text) {
    assertEquals(face, drawable(page, R.id.status_face_img));
    assertEquals(page.getString(text), text(page, R.id.status_change_diaper_button));
  }

  static String text(MainActivity page, int id) {
    return ((TextView) page.findViewById(id)).getText().toString();
  }

  static int drawable(MainActivity page, int id) {
    // getCreatedFromResId gives the resource id the drawable was loaded from, so tests can compare
    // it with R.drawable ids.
    return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
  }
}
