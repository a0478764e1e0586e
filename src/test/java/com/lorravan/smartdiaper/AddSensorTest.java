/*
 * Tests sensor pairing end to end under Robolectric. One simulated sensor is connected and its
 * form filled in, then the test checks what Done stores in the Parse local datastore and the
 * TinyDB connected list, and what the status tab shows. A second pairing is then cancelled, and
 * the test checks that it leaves no trace. The Pairing helpers step the screens, and the lifecycle
 * calls follow the order Android uses when one activity starts another.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.sim.SimulatedSensor;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.ui.sensor.SensorActivity;
import com.lorravan.smartdiaper.util.TinyDB;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AddSensorTest {

  @Test
  public void doneStoresTheSensorAndShowsItsPageCancelRemovesIt() throws Exception {
    ActivityController<MainActivity> main = Pairing.launch();
    ActivityController<SensorActivity> screen = Pairing.toSensorScreen(main);
    Pairing.connect(screen, new SimulatedSensor("C0:FF:EE:00:A1:B2"));
    SensorActivity form = screen.get();
    // Done stays disabled until a name is entered and is enabled before gender and age are chosen,
    // so only the name gates it.
    assertFalse(form.findViewById(R.id.done).isEnabled());
    ((EditText) form.findViewById(R.id.baby_name)).setText("Amy");
    assertTrue(form.findViewById(R.id.done).isEnabled());
    form.findViewById(R.id.girl).performClick();
    screen.pause().stop().restart().resume(); // the app goes to the background and comes back
    form.findViewById(R.id.setAge).performClick();
    MaterialDialog ages = (MaterialDialog) ShadowDialog.getLatestDialog();
    RecyclerView list = ages.getRecyclerView();
    // Idling lets the dialog's list lay out, then binds the scrolled-to row; without it
    // findViewHolderForAdapterPosition(25) can return null.
    Pairing.idleFor(1);
    list.scrollToPosition(25);
    Pairing.idleFor(1);
    list.findViewHolderForAdapterPosition(25).itemView.performClick();
    ages.getActionButton(DialogAction.POSITIVE).performClick();
    assertEquals("30 years", ((TextView) form.findViewById(R.id.addAge)).getText().toString());
    Pairing.done(screen, main);

    // The datastore is queried with the address in upper case, while the connected list is checked
    // in lower case; each check must use the form its store holds.
    List<ParseObject> stored = stored("C0:FF:EE:00:A1:B2");
    assertEquals(1, stored.size());
    assertEquals("Amy", stored.get(0).getString("name"));
    assertEquals("F", stored.get(0).getString("sex"));
    assertEquals(30, stored.get(0).getInt("age_in_months"));
    // Only broadcasts with the peripherals-changed action are checked, and each must be limited to
    // this app's package.
    for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if (String.valueOf(InAppMessageID.PeripheralsDataChangeNotification).equals(sent.getAction())) {
        assertEquals(BuildConfig.APPLICATION_ID, sent.getPackage()); // the child's data stays in the app
      }
    }
    assertTrue(connectedDevices().contains("c0:ff:ee:00:a1:b2"));
    assertStatusTab(main.get(), "Amy");

    main.get().findViewById(R.id.add_sensor_device).performClick();
    main.pause();
    screen = Pairing.next(SensorActivity.class);
    main.stop(); // after the new screen's resume, as Android orders it
    // Idles long enough for the new screen to start scanning; the newest active scan must run in
    // low-latency mode, and an empty scan list would fail on index -1.
    Pairing.idleFor(8);
    List<ScanParams> scans = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scans.get(scans.size() - 1).scanSettings().getScanMode());
    Pairing.connect(screen, new SimulatedSensor("C0:FF:EE:00:B0:B0"));
    // Cancelling asks for confirmation, and the positive button confirms dropping the second
    // sensor.
    screen.get().findViewById(R.id.cancel).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Pairing.idleFor(1);
    Pairing.close(screen);
    main.restart().resume();
    Pairing.idleFor(1);

    // The cancelled sensor must leave neither a datastore record nor a connected-list entry, and
    // the status tab must still show only the first sensor.
    assertEquals(0, stored("C0:FF:EE:00:B0:B0").size());
    assertFalse(connectedDevices().contains("c0:ff:ee:00:b0:b0"));
    assertStatusTab(main.get(), "Amy");
  }

  private static List<ParseObject> stored(String mac) throws Exception {
    // Searches the local datastore class named after the application ID for an exact match on the
    // address as given.
    return ParseQuery.getQuery(BuildConfig.APPLICATION_ID).fromLocalDatastore().whereEqualTo("mac", mac).find();
  }

  private static List<String> connectedDevices() {
    // Reads the same TinyDB key that Utils.checkDeviceConnected uses.
    return new TinyDB(RuntimeEnvironment.getApplication()).getListString("tinydb_ble_connected_device_address");
  }

  /** One page, one dot, the page showing the sensor's name. */
  private static void assertStatusTab(MainActivity main, String name) {
    assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
    assertEquals(1, ((ViewGroup) main.findViewById(R.id.selectSensorView)).getChildCount());
    assertEquals(name, ((TextView) main.findViewById(R.id.sensor_name)).getText().toString());
  }
}
