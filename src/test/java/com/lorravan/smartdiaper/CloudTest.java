/*
 * Runs against the Parse server through ParseRest, with a fresh app boot before each test and the
 * test's start time kept to pick out rows it created. The login test waits for a _Session row
 * matching the current user's token. The scan test makes the Bluetooth LE scan fail and waits for
 * the disconnect row that failure produces. The version test creates App_version rows to bring up
 * the optional and then the forced update dialog, and deletes them in finally.
 */
package com.lorravan.smartdiaper;

import static com.lorravan.smartdiaper.ParseRest.await;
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
import com.lorravan.smartdiaper.data.local.model.RxBleClientSingleton;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.ui.sensor.SensorActivity;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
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
 * Job 13, the cloud, against the Parse stand-in: login and installation, disconnect rows and the
 * App_version check. The Events rows with the IP location and the sta_data thresholds come from a
 * paired simulated sensor, in CloudEventsTest and CloudStaTest (a sensor pairs once per JVM).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CloudTest {

  /**
   * JUnit makes a new instance per test, so this is set just before the boot, and createdAt after
   * it selects only rows from this test.
   */
  private final Date start = new Date();
  private Application app;

  @Before
  public void bootPhone() throws Exception {
    Phone.bootApp();
    app = RuntimeEnvironment.getApplication();
  }

  @Test
  public void startLogsInAsGenericUserAndSavesTheInstallation() throws Exception {
    String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
    // A one-element array lets the lambda hand the found row out.
    JSONObject[] session = new JSONObject[1];
    // The current user may be null at first; the empty array keeps the poll going until a session
    // row for its token is found.
    assertTrue(await(() -> {
      ParseUser user = ParseUser.getCurrentUser();
      // an earlier test's start in this JVM may have logged in already: the app keeps that session
      JSONArray rows = user == null ? new JSONArray() : ParseRest.find("_Session",
          new JSONObject().put("sessionToken", user.getSessionToken()));
      session[0] = rows.optJSONObject(0);
      return session[0] != null;
    }));
    assertEquals("generic_user", ParseUser.getCurrentUser().getUsername());
    assertEquals(ParseUser.getCurrentUser().getObjectId(), session[0].getJSONObject("user").getString("objectId"));
    // The session must be tied to this installation's id as well as to the user.
    assertEquals(installationId, session[0].getString("installationId"));

    JSONObject installation =
        ParseRest.find("_Installation", new JSONObject().put("installationId", installationId)).getJSONObject(0);
    // The device_id array holds one string: the fixed prefix joined to Build.MODEL with no space
    // between.
    assertEquals("[\"SmartDiaper Adult User" + Build.MODEL + "\"]", installation.getJSONArray("device_id").toString());
    assertEquals("android", installation.getString("deviceType"));
    assertEquals(BuildConfig.APPLICATION_ID, installation.getString("appIdentifier"));
  }

  @Test
  public void aFailedScanIsSavedAsADisconnectRow() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.POST_NOTIFICATIONS);
    // The adapter the app's scanner took when it was made (it outlives a test's Application).
    Field held = RxBleClientSingleton.class.getDeclaredField("mBluetoothAdapter");
    // setAccessible opens the private field, so the test enables the adapter the scanner holds
    // rather than a new default one.
    held.setAccessible(true);
    BluetoothAdapter adapter = (BluetoothAdapter) held.get(RxBleClientSingleton.getInstance());
    shadowOf(adapter).setEnabled(true);
    Robolectric.buildActivity(SensorActivity.class).setup();
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    if (scanner.getScanCallbacks().isEmpty()) { // a scan left running was stopped instead: the screen restarts it
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }
    // Copied first, so callbacks removed while the failures are delivered do not disturb the loop.
    for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
      callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
    }
    // event_type "scanning" and createdAt after start narrow the query to this test's failure.
    JSONObject where = new JSONObject().put("event_type", "scanning").put("createdAt", ParseRest.after(start));
    // the subscriber's onError logs it
    assertTrue(await(() -> ParseRest.find("disconnect", where).length() == 1));
    JSONObject row = ParseRest.find("disconnect", where).getJSONObject(0);
    // The comment names RxAndroidBle's BleScanException, so the row came from the scan's error
    // path.
    assertTrue(row.getString("comment")
        .startsWith("rxBleConnection doOnError: com.polidea.rxandroidble3.exceptions.BleScanException"));
    assertEquals("and", row.getString("os"));
    assertEquals(Build.MODEL, row.getString("model"));
    assertEquals(Build.MANUFACTURER, row.getString("mfg"));
    assertEquals(Build.BRAND, row.getString("brand"));
    assertEquals("com.lorravan.smartdiaper", row.getString("vender"));
    // A scan failure belongs to no sensor, so the row has no sensor_uuid.
    assertFalse(row.has("sensor_uuid"));
    ParseRest.delete("disconnect", where);

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8)); // the screen scans again
    // A non-empty callback list shows a new scan started after the failure.
    assertFalse(scanner.getScanCallbacks().isEmpty());
  }

  @Test
  public void aNewerAppVersionBringsTheOptionalAndWithForceUpdateTheForcedDialog() throws Exception {
    // MinorNumber 15 is above the 14 in the app_version string that CloudEventsTest asserts, so
    // this row counts as a newer version.
    String version = ParseRest.create("App_version",
        new JSONObject().put("OperatingSystem", "Android").put("MinorNumber", 15).put("forceUpdate", false));
    String forcedVersion = null;
    try {
      ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
      AlertDialog optional = dialog(R.string.new_version_update_optional);
      // The optional dialog can be cancelled, and its negative button dismisses it.
      assertTrue(shadowOf(optional).isCancelable());
      optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

      // A later row asks for a forced update; the optional row before it has had its dialog.
      forcedVersion = ParseRest.create("App_version",
          new JSONObject().put("OperatingSystem", "Android").put("MinorNumber", 15).put("forceUpdate", true));
      // Pausing and resuming makes the activity check again, which now finds the forced row.
      main.pause().resume();
      AlertDialog forced = dialog(R.string.new_version_update_required);
      assertFalse(shadowOf(forced).isCancelable());
      // The forced dialog hides its negative button, leaving only the update choice.
      assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
      forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      Intent store = shadowOf(app).getNextStartedActivity();
      // Started activities queue in order, so any earlier ones are drained until the VIEW intent.
      while (!Intent.ACTION_VIEW.equals(store.getAction())) { // the splash comes first
        store = shadowOf(app).getNextStartedActivity();
      }
      assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, store.getDataString());

      // The user leaves the tabs before the check's answer comes: it is dropped.
      main.pause().resume().pause().stop().destroy();
      // Three seconds of real time for the answer to arrive, then idling delivers it after the
      // activity is destroyed; the step passes if nothing throws.
      Thread.sleep(3000);
      shadowOf(Looper.getMainLooper()).idle();
    } finally {
      // Each row is deleted by its object id; the forced one only if it was created.
      ParseRest.call("DELETE", "classes/App_version/" + version, null);
      if (forcedVersion != null) {
        ParseRest.call("DELETE", "classes/App_version/" + forcedVersion, null);
      }
    }
  }

  /**
   * Searches every dialog shown so far, not just the latest, for one still showing with this
   * message; a dialog without a message view is skipped, the last match wins, and polling ends
   * once one is found.
   */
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
}
