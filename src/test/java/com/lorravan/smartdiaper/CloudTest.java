package com.lorravan.smartdiaper;

import static com.lorravan.smartdiaper.ParseRest.await;
import static com.lorravan.smartdiaper.ParseRest.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.lorravan.smartdiaper.bt.PeripheralsManager;
import com.lorravan.smartdiaper.data.local.model.LocationManager;
import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.lorravan.smartdiaper.data.local.model.RxBleClientSingleton;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.ui.sensor.SensorActivity;
import com.lorravan.smartdiaper.util.SettingsManager;
import com.lorravan.smartdiaper.util.SettingsManager.Settings;
import com.lorravan.smartdiaper.util.TinyDB;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 13, the cloud, against the Parse stand-in: login and installation, Events and disconnect
 * rows, the IP location they carry, the App_version check and the sta_data thresholds.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CloudTest {

  private final Date start = new Date();
  private final Random random = new Random();
  private final String mac = String.format("CA:FE:13:%02X:%02X:%02X",
      random.nextInt(256), random.nextInt(256), random.nextInt(256));
  private final String name = "SmartDiaper-" + mac.substring(12).replace(":", "");
  private Application app;

  @Before
  public void bootPhone() throws Exception {
    Phone.bootApp();
    app = RuntimeEnvironment.getApplication();
  }

  @Test
  public void startLogsInAsGenericUserAndSavesTheInstallation() throws Exception {
    String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
    JSONObject[] session = new JSONObject[1];
    assertTrue(await(() -> {
      ParseUser user = ParseUser.getCurrentUser();
      JSONArray rows = user == null ? new JSONArray() : ParseRest.find("_Session",
          new JSONObject().put("sessionToken", user.getSessionToken()).put("createdAt", ParseRest.after(start)));
      session[0] = rows.optJSONObject(0);
      return session[0] != null;
    }));
    assertEquals("generic_user", ParseUser.getCurrentUser().getUsername());
    assertEquals(ParseUser.getCurrentUser().getObjectId(), session[0].getJSONObject("user").getString("objectId"));
    assertEquals(installationId, session[0].getString("installationId"));

    JSONObject installation =
        ParseRest.find("_Installation", new JSONObject().put("installationId", installationId)).getJSONObject(0);
    assertEquals("[\"SmartDiaper Adult User" + Build.MODEL + "\"]", installation.getJSONArray("device_id").toString());
    assertEquals("android", installation.getString("deviceType"));
    assertEquals(BuildConfig.APPLICATION_ID, installation.getString("appIdentifier"));
  }

  @Test
  public void alarmDiaperChangeAndFeedbackAreSavedAsEventsWithTheIpLocation() throws Exception {
    SettingsManager.getInstance().setBooleanProperty(Settings.DemoMode, true); // no 2-minute wait for a baseline
    try {
      PeripheralManager sensor = pair();
      for (int i = 0; i < 10; i++) {
        report(sensor, 50);
      }
      report(sensor, 70); // above 120 % of the baseline: the alarm
      for (InAppMessageID answer : new InAppMessageID[] {InAppMessageID.DiaperChangeNotification,
          InAppMessageID.AlertTooEarlyNotification, InAppMessageID.AlertTooLateNotification}) {
        app.sendBroadcast(new Intent(String.valueOf(answer)).putExtra("UUID", mac));
      }
      JSONObject where = ofSensor().put("event_type", new JSONObject().put("$in", new JSONArray("[1,2,3,4]")));
      assertTrue(await(() -> ParseRest.find("Events", where).length() == 4));

      JSONObject[] byType = new JSONObject[5];
      JSONArray rows = ParseRest.find("Events", where);
      for (int i = 0; i < 4; i++) {
        JSONObject row = rows.getJSONObject(i);
        byType[row.getInt("event_type")] = row;
        assertEquals(setting("LOCATION_COUNTRY"), row.getString("location_country"));
        assertEquals(setting("LOCATION_REGION"), row.getString("location_region"));
        assertEquals(setting("LOCATION_CITY"), row.getString("location_city"));
        assertEquals("1.2.3 14", row.getString("app_version"));
        assertEquals("and", row.getString("os"));
        assertEquals("com.lorravan.smartdiaper", row.getString("vender"));
        assertEquals(name, row.getString("patient_name"));
        assertEquals("M", row.getString("gender"));
        assertEquals("Date", row.getJSONObject("madeAt").getString("__type"));
      }
      assertTrue(byType[1] != null && byType[2] != null && byType[3] != null && byType[4] != null);
      assertEquals(70.0, byType[2].getDouble("humidity"), 0.001);
      assertEquals(30.0, byType[2].getDouble("temperature"), 0.001);
    } finally {
      SettingsManager.getInstance().setBooleanProperty(Settings.DemoMode, false);
      forget();
    }
  }

  @Test
  public void aFailedScanIsSavedAsADisconnectRow() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.POST_NOTIFICATIONS);
    // The adapter the app's scanner took when it was made (it outlives a test's Application).
    Field held = RxBleClientSingleton.class.getDeclaredField("mBluetoothAdapter");
    held.setAccessible(true);
    BluetoothAdapter adapter = (BluetoothAdapter) held.get(RxBleClientSingleton.getInstance());
    shadowOf(adapter).setEnabled(true);
    Robolectric.buildActivity(SensorActivity.class).setup();
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    if (scanner.getScanCallbacks().isEmpty()) { // a scan left running was stopped instead: the screen restarts it
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }
    for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
      callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
    }
    JSONObject where = new JSONObject().put("event_type", "scanning").put("createdAt", ParseRest.after(start));
    // doOnError and the subscriber's onError each log it.
    assertTrue(await(() -> ParseRest.find("disconnect", where).length() >= 2));
    JSONObject row = ParseRest.find("disconnect", where).getJSONObject(0);
    assertTrue(row.getString("comment")
        .startsWith("rxBleConnection doOnError: com.polidea.rxandroidble3.exceptions.BleScanException"));
    assertEquals("and", row.getString("os"));
    assertEquals(Build.MODEL, row.getString("model"));
    assertEquals(Build.MANUFACTURER, row.getString("mfg"));
    assertEquals(Build.BRAND, row.getString("brand"));
    assertEquals("com.lorravan.smartdiaper", row.getString("vender"));
    assertFalse(row.has("sensor_uuid"));
    ParseRest.delete("disconnect", where);

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8)); // the screen scans again
    assertFalse(scanner.getScanCallbacks().isEmpty());
  }

  @Test
  public void aNewerAppVersionBringsTheOptionalAndWithForceUpdateTheForcedDialog() throws Exception {
    String version = ParseRest.create("App_version",
        new JSONObject().put("OperatingSystem", "Android").put("MinorNumber", 15).put("forceUpdate", false));
    try {
      ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
      AlertDialog optional = dialog(R.string.new_version_update_optional);
      assertTrue(shadowOf(optional).isCancelable());
      optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

      ParseRest.call("PUT", "classes/App_version/" + version, new JSONObject().put("forceUpdate", true));
      main.pause().resume();
      AlertDialog forced = dialog(R.string.new_version_update_required);
      assertFalse(shadowOf(forced).isCancelable());
      assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
      forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      Intent store = shadowOf(app).getNextStartedActivity();
      while (!Intent.ACTION_VIEW.equals(store.getAction())) { // the splash comes first
        store = shadowOf(app).getNextStartedActivity();
      }
      assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, store.getDataString());
    } finally {
      ParseRest.call("DELETE", "classes/App_version/" + version, null);
    }
  }

  @Test
  public void useStaSwitchesToTheStatisticsTrainedAlgorithmWithTheMatchingStaDataRowOnlineAndOffline()
      throws Exception {
    Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file"));
    Files.writeString(hosts, "127.0.0.1 google.com\n"); // the app's reachability probe: online
    int age = 1000 + random.nextInt(100000);
    String sta = ParseRest.create("sta_data", new JSONObject().put("country", setting("LOCATION_COUNTRY"))
        .put("region", setting("LOCATION_REGION")).put("city", setting("LOCATION_CITY")).put("gender", "F")
        .put("age", age).put("t4_avg_humidity", 70).put("baseline_avg_humidity", 40)
        .put("last_avg_t4_humidity_denominator", 60));
    String version = null;
    SettingsManager.getInstance().setBooleanProperty(Settings.DemoMode, true);
    try {
      PeripheralManager sensor = pair();
      app.sendBroadcast(new Intent(String.valueOf(InAppMessageID.PeripheralsDataChangeNotification))
          .putExtra("UUID", mac).putExtra("NAME", name).putExtra("GENDER", "F").putExtra("AGE", age)); // add screen
      shadowOf(Looper.getMainLooper()).idle();
      version = ParseRest.create("App_version",
          new JSONObject().put("OperatingSystem", "Android").put("MinorNumber", 14).put("useSTA", true));
      LocationManager.sharedInstance().requestCurrentLocation(); // as at each start of the service
      assertTrue(await(() -> sensor.diaperComfortLevelManager.getAlgoInfo().startsWith("StatisticsTrainingAlgorithm")));
      for (int i = 0; i < 10; i++) {
        report(sensor, 40);
      }
      assertTrue(sensor.diaperComfortLevelManager.getAlgoInfo().contains("***H4: 70.0***"));

      // Offline, with the row gone from the server, the row the app pinned still serves.
      ParseRest.call("DELETE", "classes/sta_data/" + sta, null);
      Files.delete(hosts);
      LocationManager.sharedInstance().requestCurrentLocation();
      assertTrue(await(() -> sensor.diaperComfortLevelManager.getAlgoInfo()
          .matches("(?s)StatisticsTrainingAlgorithm.*Not finished setting threshold")));
      // Each switch is logged as a rebaseline event.
      JSONObject switches = ofSensor().put("event_type", 7)
          .put("comment", new JSONObject().put("$regex", "switched algorithm to .StatisticsTrainingAlgorithm"));
      assertTrue(await(() -> ParseRest.find("Events", switches).length() >= 2));
    } finally {
      Files.deleteIfExists(hosts);
      ParseRest.delete("sta_data", new JSONObject().put("age", age));
      if (version != null) {
        ParseRest.call("DELETE", "classes/App_version/" + version, null);
      }
      SettingsManager.getInstance().useSTA = false;
      SettingsManager.getInstance().setBooleanProperty(Settings.DemoMode, false);
      forget();
    }
  }

  /** What picking the sensor on the scan screen does: the address is kept and the service connects it. */
  private PeripheralManager pair() throws Exception {
    TinyDB db = new TinyDB(app);
    ArrayList<String> picked = db.getListString("tinydb_ble_connected_device_address");
    picked.add(mac.toLowerCase());
    db.putListString("tinydb_ble_connected_device_address", picked);
    app.sendBroadcast(new Intent(String.valueOf(InAppMessageID.BLEConnectToPeripheralNotification))
        .putExtra("UUID", mac).putExtra("NAME", name).putExtra("NEW", true));
    assertTrue(await(() -> PeripheralsManager.getInstance().getItem(mac) != null
        && LocationManager.sharedInstance().getCurrentLocation_City() != null));
    return PeripheralsManager.getInstance().getItem(mac);
  }

  /** A sensor data report (0x81) of 30 °C and the given humidity, as the sensor's UART sends it. */
  private static void report(PeripheralManager sensor, int humidity) throws Exception {
    byte[] frame = ByteBuffer.allocate(14).put((byte) 0xAA).put((byte) 0x0B).put((byte) 0x81)
        .putInt(3000).putInt(humidity * 1000).putShort((short) 853).array();
    Method received = PeripheralManager.class.getDeclaredMethod("processReceivedMessage", byte[].class);
    received.setAccessible(true);
    received.invoke(sensor, (Object) frame);
  }

  private JSONObject ofSensor() throws Exception {
    return new JSONObject().put("sensor_uuid", mac.replace(':', '-'));
  }

  private AlertDialog dialog(int message) throws Exception {
    String text = app.getString(message);
    AlertDialog[] found = new AlertDialog[1];
    assertTrue(await(() -> {
      for (Dialog shown : ShadowDialog.getShownDialogs()) {
        TextView view = shown.findViewById(android.R.id.message);
        if (shown.isShowing() && view != null && text.contentEquals(view.getText())) {
          found[0] = (AlertDialog) shown;
        }
      }
      return found[0] != null;
    }));
    return found[0];
  }

  /** Removes the sensor as the app does and deletes the rows its events left. */
  private void forget() throws Exception {
    app.sendBroadcast(new Intent(String.valueOf(InAppMessageID.PeripheralRemoveNotification)).putExtra("UUID", mac));
    shadowOf(Looper.getMainLooper()).idle();
    ParseRest.delete("Events", ofSensor());
  }
}
