/*
 * Pairs a sensor and takes it out of range twice. The first time, the link returns before the
 * disconnect alarm is due, so no disconnect or reconnect notice appears. The second time, the
 * disconnect alarm is checked for type, request code and due time, then fired with the app in
 * front. Finally the tabs are sent to the background before the sensor returns, so the reconnect
 * arrives as notification 1110 rather than as an in-app alert.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.DialogInterface;
import com.lorravan.smartdiaper.util.NotificationsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DisconnectAlertTest {

  @Test
  public void sensorOutOfRangeGivesDisconnectAlertAndBackInRangeReconnectNotification() throws Exception {
    Pairing paired = Pairing.pair("C0:FF:EE:00:A1:B2", "Mia");
    Alerts.setUp();

    // A short dropout: back in range before the disconnect alarm is due, the reconnect cancels
    // that alarm, and no disconnect or reconnect notice comes.
    paired.sensor.dropLink();
    Pairing.idleFor(5);
    // Five seconds after the drop the alarm is already set but, being two minutes out, not yet
    // due.
    assertEquals(1, Alerts.alarms("disconnect").size());
    paired.sensor.comeBack();
    Alerts.waitFor(() -> paired.sensor.isConnected() && Alerts.alarms("disconnect").isEmpty(), 30);
    Pairing.idleFor(5);
    // 0xA1B2 * 100 + 5 is 4139405, the request code of the disconnect alarm; after the reconnect
    // no alarm with that code remains.
    assertFalse(NotificationsManager.checkIfAlarmExists(RuntimeEnvironment.getApplication(), 0xA1B2 * 100 + 5));
    assertTrue(Alerts.alarms("reconnect").isEmpty());
    assertNull(Alerts.notification(1110));

    // Out of range: the disconnect alarm is set two minutes on, under the sensor's id (0xA1B2) and type 5.
    long dropped = System.currentTimeMillis();
    paired.sensor.dropLink();
    Pairing.idleFor(5);
    ScheduledAlarm disconnect = Alerts.alarms("disconnect").get(0);
    assertEquals(AlarmManager.RTC_WAKEUP, disconnect.type);
    assertEquals(0xA1B2 * 100 + 5, Alerts.requestCode(disconnect));
    // The due time is compared with a clock reading taken just before the drop, with 10 s allowed
    // for detecting the drop and the looper steps in between.
    assertTrue(Math.abs(disconnect.triggerAtTime - dropped - 120_000) < 10_000);

    // It fires with the app in front: the in-app alert with its sound; OK silences it.
    Alerts.fire("disconnect");
    Alerts.tap(Alerts.assertAlert("Disconnected", "Disconnected from Mia", R.raw.anti_lost), DialogInterface.BUTTON_POSITIVE);
    assertFalse(Alerts.players.get(0).isReallyPlaying());

    // Back in range with the app behind: the app reconnects at its next scan and, the disconnect
    // alarm being spent, sets the reconnect alarm, due at once: it posts notification 1110.
    paired.main.pause().stop();
    paired.sensor.comeBack();
    Alerts.waitFor(() -> !Alerts.alarms("reconnect").isEmpty(), 30);
    assertTrue(paired.sensor.isConnected());
    // A trigger time of 0 lies in the past, so the reconnect alarm is due the moment it is set.
    assertEquals(0, Alerts.alarms("reconnect").get(0).triggerAtTime);
    Alerts.fire("reconnect");
    Notification reconnected = Alerts.notification(1110);
    assertNotNull(reconnected);
    assertEquals("Reconnected to Mia", shadowOf(reconnected).getContentText());
  }
}
