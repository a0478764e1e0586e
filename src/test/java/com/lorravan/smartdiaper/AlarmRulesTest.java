/*
 * Tests alarm handling under Robolectric. The first test checks that notification ids built from a
 * sensor's advertised name and from its address agree for each alarm type. The second feeds alarm
 * intents straight into NotificationsManager.onReceive after booting the app and marking one
 * address connected in TinyDB. While no activity exists, each alarm must post a system
 * notification; once an activity is set up, the same alarms must produce in-app alert broadcasts
 * instead. receive puts the name under a key that depends on the alarm type.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.util.AlarmType;
import com.lorravan.smartdiaper.util.NotificationsManager;
import com.lorravan.smartdiaper.util.TinyDB;
import java.util.ArrayList;
import java.util.Arrays;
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
public class AlarmRulesTest {

  /**
   * The disconnect alarm is set under an id made from the sensor's name and cancelled, when it
   * fires, under one made from its address (as scanned, and as the sensor reports it): they must
   * agree for the name the sensor advertises, and differ by alarm type.
   */
  @Test
  public void alarmIdsFromNameAndFromAddressAgree() {
    for (AlarmType type : Arrays.asList(AlarmType.DiaperAlarmReminder1, AlarmType.DiaperAlarmReminder2,
        AlarmType.DiaperAlarmReminder3, AlarmType.DisconnectAlarm, AlarmType.ReconnectAlarm)) {
      int id = PeripheralManager.getNotificationMIDfromBTName("SmartDiaper-A1B2", type.getValue());
      // Worked example: 0xA1B2 is 41394, so a type value of 1 would give 4139401; multiplying by
      // 100 keeps type values below 100 apart.
      assertEquals(0xA1B2 * 100 + type.getValue(), id);
      assertEquals(id, PeripheralManager.getNotificationMIDfromBTAddress("C0:FF:EE:00:A1:B2", type.getValue()));
      // Both letter cases of the address must give the same id.
      assertEquals(id, PeripheralManager.getNotificationMIDfromBTAddress("c0:ff:ee:00:a1:b2", type.getValue()));
    }
  }

  /**
   * NotificationsManager turns each alarm type into its alert: a notification while no activity
   * is in front, the in-app alert's broadcast otherwise; nothing for a sensor not connected by the
   * user or an alarm without a type.
   */
  @Test
  public void notificationsManagerDispatchesByType() throws Exception {
    Phone.bootApp();
    Application app = RuntimeEnvironment.getApplication();
    // Only this lower-case address is connected, but the alarms below arrive with the upper-case
    // form, so the passing cases need a match that ignores case.
    new TinyDB(app).putListString("tinydb_ble_connected_device_address", new ArrayList<>(List.of("c0:ff:ee:00:a1:b2")));
    NotificationManager notifications = app.getSystemService(NotificationManager.class);

    receive("wetdiaper", "NAME", "C0:FF:EE:00:A1:B2");
    // Wet-diaper alerts post under id 1111 and both connection alerts under 1110, so the reconnect
    // notice replaces the disconnect one.
    assertEquals("Looks like Mia has a wet diaper", shadowOf(shadowOf(notifications).getNotification(1111)).getContentText());
    receive("disconnect", "deviceName", "C0:FF:EE:00:A1:B2");
    assertEquals("Disconnected from Mia", shadowOf(shadowOf(notifications).getNotification(1110)).getContentText());
    receive("reconnect", "deviceName", "C0:FF:EE:00:A1:B2");
    assertEquals("Reconnected to Mia", shadowOf(shadowOf(notifications).getNotification(1110)).getContentText());
    // Clearing first means the count below includes only what the unknown-address and null-type
    // alarms posted, which must be nothing.
    notifications.cancelAll();
    receive("wetdiaper", "NAME", "C0:FF:EE:00:99:99");
    receive(null, "NAME", "C0:FF:EE:00:A1:B2");
    assertEquals(0, shadowOf(notifications).size());

    // From here an activity exists, so the same three alarms must become broadcasts and post no
    // notification.
    Robolectric.buildActivity(Activity.class).setup();
    receive("wetdiaper", "NAME", "C0:FF:EE:00:A1:B2");
    receive("disconnect", "deviceName", "C0:FF:EE:00:A1:B2");
    receive("reconnect", "deviceName", "C0:FF:EE:00:A1:B2");
    List<String> alerts = new ArrayList<>();
    // This list would also include any alert broadcast from the first phase, so the exact
    // three-item list proves there were none and that the order matches the order of receipt.
    for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
      if (String.valueOf(InAppMessageID.DisplayAlertNotification).equals(broadcast.getAction())) {
        assertEquals("Mia", broadcast.getStringExtra("NAME"));
        alerts.add(broadcast.getStringExtra("TYPE"));
      }
    }
    assertEquals(List.of("DIAPER_ALERT", "DISCONNECT", "RECONNECT"), alerts);
    assertEquals(0, shadowOf(notifications).size());
  }

  /** An alarm of this type for the sensor "Mia" at this address, as the app sets it, fires. */
  private static void receive(String type, String nameExtra, String address) {
    // Each alarm carries the type, the sensor name under the given key, and the address under
    // "UUID".
    Application app = RuntimeEnvironment.getApplication();
    new NotificationsManager().onReceive(app, new Intent(app, NotificationsManager.class)
        .putExtra("type", type).putExtra(nameExtra, "Mia").putExtra("UUID", address));
  }
}
