/*
 * Checks that with useSTA set on an App_version row, a sensor's comfort levels switch from
 * FixedMethodAlgorithm to StatisticsTrainingAlgorithm, using the sta_data row that matches
 * location, gender and age. A row with no readings is refused first. A PUT then adds a denominator
 * and the switch is expected, and 60 s of reports build the baseline before the threshold is
 * checked. Last, the row and the hosts file are deleted, and the app is expected to keep using the
 * row it pinned. Each stage starts with requestCurrentLocation.
 */
package com.lorravan.smartdiaper;

import static com.lorravan.smartdiaper.ParseRest.await;
import static com.lorravan.smartdiaper.ParseRest.setting;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.lorravan.smartdiaper.bt.PeripheralsManager;
import com.lorravan.smartdiaper.data.local.model.DiaperComfortLevelManager;
import com.lorravan.smartdiaper.data.local.model.LocationManager;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.sim.SimulatedSensor;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.util.SettingsManager;
import com.lorravan.smartdiaper.util.SettingsManager.Settings;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

/** Job 13, the cloud: App_version's useSTA and the sta_data thresholds on the Parse stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CloudStaTest {

  @Test
  public void useStaSwitchesToTheStatisticsTrainedAlgorithmWithTheMatchingStaDataRowOnlineAndOffline()
      throws Exception {
    Random random = new Random();
    String mac = ParseRest.newMac();
    // The JVM resolves host names from the file named by jdk.net.hosts.file, so writing or
    // deleting it decides whether the app's probe resolves.
    Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file"));
    Files.writeString(hosts, "127.0.0.1 google.com\n"); // the app's reachability probe: online
    // A random age from 1000 to 100999 marks this run's sta_data row, so cleanup by age removes
    // only it.
    int age = 1000 + random.nextInt(100000);
    String[] here = setting("LOCATION_LOOPBACK").split(","); // the IP-location stand-in's row for 127.0.0.1
    String sta = ParseRest.create("sta_data", new JSONObject().put("country", here[1])
        .put("region", here[2]).put("city", here[3]).put("gender", "F")
        .put("age", age).put("t4_avg_humidity", 70).put("baseline_avg_humidity", 40)); // no readings yet
    // Stays null if the test fails before the App_version row is made, so finally deletes that row
    // only when it exists.
    String version = null;
    try {
      ActivityController<MainActivity> main = Pairing.launch();
      SettingsManager.getInstance().setBooleanProperty(Settings.DemoMode, true); // no 2-minute wait for a baseline
      SimulatedSensor sensor = new SimulatedSensor(mac);
      sensor.humidity = 40;
      Pairing.pair(main, sensor, "Mia");
      DiaperComfortLevelManager levels = PeripheralsManager.getInstance().getItem(mac).diaperComfortLevelManager;
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent(String.valueOf(InAppMessageID.PeripheralsDataChangeNotification))
          .putExtra("UUID", mac).putExtra("NAME", "Mia").putExtra("GENDER", "F").putExtra("AGE", age)); // as the edit screen
      Pairing.idleFor(1);
      version = ParseRest.create("App_version",
          new JSONObject().put("OperatingSystem", "Android").put("MinorNumber", 14).put("useSTA", true));
      LocationManager.sharedInstance().requestCurrentLocation(); // as at each start of the service
      // A row that reports no readings is not used.
      assertTrue(await(() -> ShadowLog.getLogsForTag("StatTrainingAlgorithm").stream()
          .anyMatch(log -> log.msg.contains("Need more readings"))));
      // The refused row leaves the fixed algorithm in place.
      assertTrue(levels.getAlgoInfo().startsWith("FixedMethodAlgorithm"));
      // Adding last_avg_t4_humidity_denominator gives the row readings, so the next lookup accepts
      // it.
      ParseRest.call("PUT", "classes/sta_data/" + sta, new JSONObject().put("last_avg_t4_humidity_denominator", 60));
      LocationManager.sharedInstance().requestCurrentLocation();
      assertTrue(await(() -> levels.getAlgoInfo().startsWith("StatisticsTrainingAlgorithm")));
      Pairing.idleFor(60); // the sensor's reports at 40 % give the baseline
      // Once the 40 % baseline is in, the algorithm info shows the row's t4_avg_humidity of 70 as
      // H4.
      assertTrue(levels.getAlgoInfo().contains("***H4: 70.0***"));

      // Offline, with the row gone from the server, the row the app pinned still serves.
      ParseRest.call("DELETE", "classes/sta_data/" + sta, null);
      // With the hosts file gone the probe's name no longer resolves, so the app is offline.
      Files.delete(hosts);
      LocationManager.sharedInstance().requestCurrentLocation();
      // (?s) lets .* span the line breaks in the algorithm info.
      assertTrue(await(() -> levels.getAlgoInfo()
          .matches("(?s)StatisticsTrainingAlgorithm.*Not finished setting threshold")));
      // Each switch is logged as a rebaseline event.
      JSONObject switches = new JSONObject().put("sensor_uuid", mac.replace(':', '-')).put("event_type", 7)
          .put("comment", new JSONObject().put("$regex", "switched algorithm to .StatisticsTrainingAlgorithm"));
      // At least two rows, one per switch above; extra rows do not fail the check.
      assertTrue(await(() -> ParseRest.find("Events", switches).length() >= 2));
    } finally {
      // Cleanup runs even on failure: the hosts file, the sta_data row by its random age, the
      // App_version row if made, and the sensor's Events rows.
      Files.deleteIfExists(hosts);
      ParseRest.delete("sta_data", new JSONObject().put("age", age));
      if (version != null) {
        ParseRest.call("DELETE", "classes/App_version/" + version, null);
      }
      ParseRest.delete("Events", new JSONObject().put("sensor_uuid", mac.replace(':', '-')));
    }
  }
}
