/*
 * Drives the sensor screen through a failed connection, a failed scan and then a successful
 * connection. A link that drops after the tap must end with the progress dialog gone, a retry
 * toast and no stored address. A scan failure must show one toast and start scanning again. A tap
 * on the scanned simulated sensor must connect it through the Bluetooth service and push the
 * default data rate to it.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.lorravan.smartdiaper.bt.PeripheralsManager;
import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.lorravan.smartdiaper.data.local.model.SensorConnectionState;
import com.lorravan.smartdiaper.sim.SimulatedSensor;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.ui.sensor.SensorActivity;
import com.lorravan.smartdiaper.util.TinyDB;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ScanTest {

  @Test
  public void sensorScreenListsTheSensorAndATapConnectsItThroughBleService() throws Exception {
    ActivityController<MainActivity> main = Pairing.launch();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // A non-sensor device in the scan results, with a shadowed name.
    BluetoothDevice headphones = adapter.getRemoteDevice("11:22:33:44:55:66");
    shadowOf(headphones).setName("Headphones");
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(headphones, null, -60, 0));
    ActivityController<SensorActivity> controller = Pairing.toSensorScreen(main);
    SensorActivity screen = controller.get();
    ListView list = screen.findViewById(R.id.list);

    // A sensor that goes out of range once tapped, the app paused and resumed meanwhile: after 30 s
    // the app gives up.
    SimulatedSensor gone = new SimulatedSensor("C0:FF:EE:00:B0:B0");
    // One second of idle gives the scan time to pick up the new simulated sensor before its row is
    // tapped.
    Pairing.idleFor(1);
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    // The dialog is captured now so it can still be checked after the timeout.
    ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
    gone.dropLink();
    // Pausing and resuming while connecting must not leave the dialog showing or keep the attempt
    // alive.
    controller.pause().resume();
    Pairing.idleFor(30);
    assertFalse(waiting.isShowing());
    assertEquals(screen.getString(R.string.please_try_again), ShadowToast.getTextOfLatestToast());
    // Stored addresses are lowercase, so the check uses the lowercase form of the dropped sensor's
    // MAC.
    assertFalse(new TinyDB(RuntimeEnvironment.getApplication())
        .getListString("tinydb_ble_connected_device_address").contains("c0:ff:ee:00:b0:b0"));

    SimulatedSensor sensor = new SimulatedSensor("C0:FF:EE:00:A1:B2");
    Pairing.idleFor(1);

    // A scan that fails is reported once, and the screen scans again.
    ShadowToast.reset();
    // The callbacks are copied first, because a failed scan may unregister its callback and change
    // the shadow's collection during the loop.
    for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
      scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
    }
    Pairing.idleFor(1);
    // The toast reset above makes this count prove that exactly one toast appeared for all the
    // failed callbacks.
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals("Unable to start scanning", ShadowToast.getTextOfLatestToast());
    // Waits until a new callback is registered, which shows the screen started scanning again.
    Alerts.waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 10);

    assertEquals(2, list.getCount());
    View row = list.getAdapter().getView(1, null, list);
    // The title is built from the MAC's last two bytes: C0:FF:EE:00:A1:B2 gives "Sensor-A1B2".
    assertEquals("Sensor-A1B2", ((TextView) row.findViewById(R.id.title)).getText().toString());
    list.performItemClick(row, 1, 1);
    TextView title = screen.findViewById(R.id.title);
    assertEquals("Sensor-A1B2", title.getText().toString());
    assertEquals("Connect to Sensor-A1B2", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

    // Gives the connection time to finish before the connected toast is checked.
    Pairing.idleFor(10);
    assertEquals(screen.getString(R.string.connected), ShadowToast.getTextOfLatestToast());
    assertNotNull(screen.findViewById(R.id.baby_name));
    Pairing.idleFor(3);
    PeripheralManager peripheral = PeripheralsManager.getInstance().getItem(sensor.mac);
    assertEquals(SensorConnectionState.Connected, peripheral.getSensorConnectionState());
    // Looked up by the sensor's own MAC, but stored in lowercase.
    assertEquals("c0:ff:ee:00:a1:b2", peripheral.macAddress);
    // The sensor received the default 5-second data rate.
    assertEquals(5, sensor.period);
  }
}
