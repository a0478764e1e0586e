/*
 * Pairs a simulated sensor in demo mode and raises one humidity alarm while the app is in the
 * background. It then sends the three answer broadcasts and checks the four Events rows saved for
 * that sensor. Each row must carry the country, region and city of the LOCATION_LOOPBACK setting,
 * the app and device fields, and the patient's name and gender. The alarm row must also hold the
 * readings that set it off. All Events rows of the sensor are deleted in finally.
 */
package com.lorravan.smartdiaper;

import static com.lorravan.smartdiaper.ParseRest.await;
import static com.lorravan.smartdiaper.ParseRest.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.sim.SimulatedSensor;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.util.SettingsManager;
import com.lorravan.smartdiaper.util.SettingsManager.Settings;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Job 13, the cloud: the Events rows a sensor's alarm and the user's answers leave on the Parse stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CloudEventsTest {

  @Test
  public void alarmDiaperChangeAndFeedbackAreSavedAsEventsWithTheIpLocation() throws Exception {
    String mac = ParseRest.newMac();
    JSONObject ofSensor = new JSONObject().put("sensor_uuid", mac.replace(':', '-'));
    try {
      ActivityController<MainActivity> main = Pairing.launch();
      SettingsManager.getInstance().setBooleanProperty(Settings.DemoMode, true); // no 2-minute wait for a baseline
      SimulatedSensor sensor = new SimulatedSensor(mac);
      sensor.temperature = 30;
      Pairing.pair(main, sensor, "Noah");
      Pairing.idleFor(60); // the sensor's reports give a 50 % baseline
      main.pause().stop(); // the app behind: the alarm comes as a notification
      sensor.humidity = 70; // above 120 % of it: the alarm
      Pairing.idleFor(5);
      // Humidity goes back to the baseline's level before the answers are sent.
      sensor.humidity = 50;
      for (InAppMessageID answer : new InAppMessageID[] {InAppMessageID.DiaperChangeNotification,
          InAppMessageID.AlertTooEarlyNotification, InAppMessageID.AlertTooLateNotification}) {
        // Each answer is the broadcast named by its message id, with the sensor's MAC as UUID.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(String.valueOf(answer)).putExtra("UUID", mac));
      }
      JSONObject where = new JSONObject(ofSensor.toString())
          .put("event_type", new JSONObject().put("$in", new JSONArray("[1,2,3,4]")));
      assertTrue(await(() -> ParseRest.find("Events", where).length() == 4));

      // Indexed by event type 1 to 4, so slot 0 stays empty; a duplicate type would overwrite its
      // slot and leave another null, failing the check below.
      JSONObject[] byType = new JSONObject[5];
      JSONArray rows = ParseRest.find("Events", where);
      // Element 0 is not used; elements 1 to 3 are compared with country, region and city.
      String[] here = setting("LOCATION_LOOPBACK").split(","); // the IP-location stand-in's row for 127.0.0.1
      for (int i = 0; i < 4; i++) {
        JSONObject row = rows.getJSONObject(i);
        byType[row.getInt("event_type")] = row;
        assertEquals(here[1], row.getString("location_country"));
        assertEquals(here[2], row.getString("location_region"));
        assertEquals(here[3], row.getString("location_city"));
        assertEquals("1.2.3 14", row.getString("app_version"));
        assertEquals("and", row.getString("os"));
        assertEquals("com.lorravan.smartdiaper", row.getString("vender"));
        assertEquals("Noah", row.getString("patient_name"));
        assertEquals("M", row.getString("gender"));
        assertEquals("Date", row.getJSONObject("madeAt").getString("__type"));
      }
      assertTrue(byType[1] != null && byType[2] != null && byType[3] != null && byType[4] != null);
      // Type 2 is the alarm row; it records the 70 % humidity and 30 degrees set when it fired.
      assertEquals(70.0, byType[2].getDouble("humidity"), 0.001);
      assertEquals(30.0, byType[2].getDouble("temperature"), 0.001);
    } finally {
      ParseRest.delete("Events", ofSensor);
    }
  }
}
