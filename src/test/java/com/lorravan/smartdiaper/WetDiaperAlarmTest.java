/*
 * Pairs a simulated sensor, waits out the app's start-up delay and baseline, then raises humidity.
 * With the app in front, the result must be an alert with sound and three wet-diaper reminders,
 * and the alert's "Don't remind me" must silence and cancel them. With the app behind, a second
 * wet reading must raise notification 1111 instead. The real two-minute sleep makes this test take
 * over two minutes.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.DialogInterface;
import android.net.Uri;
import androidx.appcompat.app.AlertDialog;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class WetDiaperAlarmTest {

  @Test
  public void wetDiaperGivesAlertInFrontRemindersAndNotificationBehind() throws Exception {
    Pairing paired = Pairing.pair("C0:FF:EE:00:C3:D4", "Leo");
    Alerts.setUp();
    // The app ignores readings for two minutes of wall-clock time after pairing, then takes ten
    // reports (one each 5 s) at 50 % as the baseline.
    Thread.sleep(121_000);
    // 55 s of idle covers ten reports 5 s apart, with margin.
    Pairing.idleFor(55);

    // Humidity well above the baseline, app in front: the alert with its sound, and three
    // reminders 5, 10 and 15 minutes on under the sensor's id (0xC3D4) and types 2, 3, 4.
    paired.sensor.humidity = 70f;
    // Taken just before the wet reports, so reminder times are measured from here.
    long wet = System.currentTimeMillis();
    Pairing.idleFor(5);
    AlertDialog alert = Alerts.assertAlert("Soil alarm", "It seems Leo has a soiled diaper", R.raw.alert);
    List<ScheduledAlarm> reminders = Alerts.alarms("wetdiaper");
    assertEquals(3, reminders.size());
    for (int i = 0; i < 3; i++) {
      ScheduledAlarm reminder = reminders.get(i);
      assertEquals(AlarmManager.RTC_WAKEUP, reminder.type);
      // The request code is sensor id times 100 plus type: 0xC3D4 is 50132, giving 5013202,
      // 5013203 and 5013204.
      assertEquals(0xC3D4 * 100 + 2 + i, Alerts.requestCode(reminder));
      // Each trigger time must fall within 10 s of wet plus 5, 10 or 15 minutes (300 000 ms
      // steps).
      assertTrue(Math.abs(reminder.triggerAtTime - wet - (i + 1) * 300_000) < 10_000);
    }

    // "Don't remind me" stops the sound and cancels those reminders.
    Alerts.tap(alert, DialogInterface.BUTTON_POSITIVE);
    // The first recorded player is the alert's sound.
    assertFalse(Alerts.players.get(0).isReallyPlaying());
    assertEquals(0, Alerts.alarms("wetdiaper").size());

    // Dry, then wet again with the app behind: notification 1111 with the wet-diaper sound.
    paired.main.pause().stop();
    // Back at the baseline first, so the next rise counts as a new wet event.
    paired.sensor.humidity = 50f;
    Pairing.idleFor(5);
    paired.sensor.humidity = 70f;
    Pairing.idleFor(5);
    Notification notification = Alerts.notification(1111);
    assertEquals("Diaper sensor Diaper alert", shadowOf(notification).getContentTitle());
    assertEquals("Looks like Leo has a wet diaper", shadowOf(notification).getContentText());
    // The sound is the raw resource URI built from the package name and resource id.
    assertEquals(Uri.parse("android.resource://com.lorravan.smartdiaper/" + R.raw.wetdiper), notification.sound);
  }
}
