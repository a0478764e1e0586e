/*
 * Test helpers that read and drive the app's alarms under Robolectric. setUp must run before the
 * app makes any player, so that every MediaPlayer shadow lands in the shared players list. alarms
 * and fire pick NotificationsManager's pending alarms by their type extra, and assertAlert checks
 * the latest dialog against the newest player. tap, fire and waitFor each advance the main looper
 * through Pairing.idleFor so that posted work runs. The players list is static and nothing here
 * clears it, so within one JVM it only grows and assertAlert looks only at its last entry.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * What the user gets from the app's alarms on the Robolectric phone: the alarms it has set, the
 * in-app alert in front, the notification behind, the sound that plays.
 */
final class Alerts {

  /** Every player the app creates, in order; each plays a ten-second sound. */
  static final List<ShadowMediaPlayer> players = new ArrayList<>();

  /**
   * Sounds play, and the in-app alert's dialog inflates: Robolectric hands a receiver the sending
   * context (here the application's) where a phone hands the activity that registered it, so the
   * application context gets the activity's AppCompat theme.
   */
  static void setUp() {
    // Every data source reports a 10,000 ms duration and no preparation delay, so any sound
    // resource can be prepared and started.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10_000, 0));
    // The listener only sees players created after it is registered, so a player made before setUp
    // is never recorded.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    RuntimeEnvironment.getApplication().setTheme(R.style.AppThemeNoActionBar);
  }

  static ShadowAlarmManager alarmManager() {
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
  }

  /** The alarms set for NotificationsManager with this "type" extra, by request code. */
  static List<ScheduledAlarm> alarms(String type) {
    List<ScheduledAlarm> found = new ArrayList<>();
    for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
      if (type.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("type"))) {
        found.add(alarm);
      }
    }
    // Sorted ascending by request code, so alarms with codes 7 and 2 come back as [2, 7] and
    // callers can index them in a fixed order.
    found.sort((a, b) -> shadowOf(a.operation).getRequestCode() - shadowOf(b.operation).getRequestCode());
    return found;
  }

  static int requestCode(ScheduledAlarm alarm) {
    return shadowOf(alarm.operation).getRequestCode();
  }

  /** Fires the one alarm of this type, as AlarmManager does when it is due. */
  static void fire(String type) {
    List<ScheduledAlarm> due = alarms(type);
    // Exactly one alarm of the type must be pending; zero or several fail the test before anything
    // fires.
    assertEquals(1, due.size());
    alarmManager().fireAlarm(due.get(0));
    // One second of main-looper time lets the receiver's posted work, such as showing the alert,
    // run before the caller checks it.
    Pairing.idleFor(1);
  }

  /** The dialog in front, checked by its title and message; the last player is playing this sound. */
  static AlertDialog assertAlert(String title, String message, int sound) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    // The newest player is taken as the alert's sound; a player left from an earlier alert is not
    // checked.
    ShadowMediaPlayer player = players.get(players.size() - 1);
    assertEquals(sound, player.getSourceResId());
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    return dialog;
  }

  /** Taps a button of the dialog; the dialog hands the tap on through the main looper. */
  static void tap(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    Pairing.idleFor(1);
  }

  /** The notification posted under this id. */
  static Notification notification(int id) {
    NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    return shadowOf(manager).getNotification(id);
  }

  /**
   * Runs the main looper while waiting, in real time, for the condition: the app's periodic scan
   * runs on a java.util.Timer (real time) that posts to the main looper.
   */
  static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
    // Polls every 200 ms, so 30 seconds gives up to 150 checks; each pass also idles the main
    // looper one second so that work the Timer posted can run.
    for (int i = 0; i < seconds * 5 && !condition.getAsBoolean(); i++) {
      Thread.sleep(200);
      Pairing.idleFor(1);
    }
    // Checked once more after the loop, so a condition that is still false when time runs out
    // fails here.
    assertTrue(condition.getAsBoolean());
  }
}
