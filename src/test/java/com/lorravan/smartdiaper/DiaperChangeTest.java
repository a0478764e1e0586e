/*
 * Checks that confirming a diaper change on the status page restarts the humidity baseline, and
 * that too-early and too-late feedback broadcasts move the comfort thresholds for that sensor. The
 * test pairs a simulated sensor at 70 % and reads the face at 79 %. It then confirms a change,
 * sends feedback and reads the face at 79 % again. Each read goes through assertFaceAt, which
 * first holds the sensor at 70 % long enough for a new baseline. The helpers use the sensor and
 * page fields, so they only work after the pairing in the test has set them.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.sim.SimulatedSensor;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.util.SettingsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DiaperChangeTest {

  private SimulatedSensor sensor;
  private MainActivity page;

  @Test
  public void diaperChangedRestartsTheBaselineTooEarlyAndTooLateShiftTheLevels() throws Exception {
    ActivityController<MainActivity> main = Pairing.launch();
    // The app ignores readings for 120 s of wall-clock time after a baseline reset; demo mode skips that wait.
    SettingsManager.getInstance().setBooleanProperty(SettingsManager.Settings.DemoMode, true);
    sensor = new SimulatedSensor("C0:FF:EE:00:A1:B2");
    // The pairing runs with the sensor at 70 %, so the first baseline the app takes is 70 %.
    sensor.humidity = 70;
    page = Pairing.pair(main, sensor, "Amy").main.get();
    Pairing.idleFor(60);
    // 79 % is above 110 % of the 70 % baseline: a little wet.
    assertFaceAt(79, R.drawable.face_level_two, R.string.btn_memo_face_level_2);

    // Back to dry before confirming, so the restarted baseline is taken at 70 % again.
    sensor.humidity = 70;
    // Opens the confirmation dialog; its positive button, clicked on the next line, confirms the
    // change.
    page.findViewById(R.id.status_change_diaper_button).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Pairing.idleFor(1);
    // Right after the confirmation the page shows the gathering-data message again, and the face
    // is back at level one until a new baseline is in.
    assertEquals(View.VISIBLE, page.findViewById(R.id.txtLastSoilageTimeMessage).getVisibility());
    assertEquals(page.getString(R.string.gathering_ndata), LiveStatusTest.text(page, R.id.txtLastSoilageTimeMessage));
    assertEquals(R.drawable.face_level_one, LiveStatusTest.drawable(page, R.id.status_face_img));

    // Too early: the thresholds above the first go up 3 %, so 79 % is still dry.
    feedback(InAppMessageID.AlertTooEarlyNotification);
    // 79 % against a 70 % baseline is about 112.9 %, just under a threshold raised from 110 % to
    // 113 % (79.1 %).
    assertFaceAt(79, R.drawable.face_level_one, R.string.btn_memo_face_level_1);
    // Twice too late: 3 % under the unshifted thresholds, so 79 % is wet.
    feedback(InAppMessageID.AlertTooLateNotification);
    // The first too-late undoes the too-early shift; the second moves the thresholds below their
    // unshifted values.
    feedback(InAppMessageID.AlertTooLateNotification);
    assertFaceAt(79, R.drawable.face_level_three, R.string.btn_memo_face_level_3);
  }

  /** Sends the feedback for the sensor while it reads a dry 70 %. */
  private void feedback(InAppMessageID message) {
    sensor.humidity = 70;
    // The action is the message's name as a string, and the UUID extra carries the sensor's MAC,
    // which tells the app which sensor the feedback is for.
    page.sendBroadcast(new Intent(String.valueOf(message)).putExtra("UUID", sensor.mac));
    // One second of looper time lets the app's receiver handle the broadcast before the next step
    // reads the page.
    Pairing.idleFor(1);
  }

  /** Lets the sensor set a 70 % baseline, then report this humidity. */
  private void assertFaceAt(float humidity, int face, int text) {
    // Sixty seconds at the dry 70 % reading lets the app take its baseline before the reading
    // under test arrives.
    Pairing.idleFor(60);
    sensor.humidity = humidity;
    // Five seconds gives the sensor time to send a report at the new humidity and for it to reach
    // the page.
    Pairing.idleFor(5);
    assertEquals(face, LiveStatusTest.drawable(page, R.id.status_face_img));
    assertEquals(page.getString(text), LiveStatusTest.text(page, R.id.status_change_diaper_button));
  }
}
