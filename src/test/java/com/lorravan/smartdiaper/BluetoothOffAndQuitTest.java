/*
 * Pairs a simulated sensor, then drives the Bluetooth adapter off and on through the state-change
 * broadcast. It checks that the sensor drops, that enabling Bluetooth is requested again, and that
 * the next periodic scan reconnects the sensor. Finally it answers Yes to the quit dialog raised
 * by Back and catches the process exit with a temporary SecurityManager, so the JVM keeps running
 * and the exit status can be checked.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import com.lorravan.smartdiaper.bt.bleService;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BluetoothOffAndQuitTest {

  @Test
  public void bluetoothOffDisconnectsSensorsAndQuitStopsTheService() throws Exception {
    Pairing paired = Pairing.pair("C0:FF:EE:00:E5:F6", "Ava");
    Application app = RuntimeEnvironment.getApplication();

    // Bluetooth off: the app drops its sensors and, 4 s on, asks for Bluetooth again.
    switchBluetooth(BluetoothAdapter.STATE_OFF);
    assertFalse(paired.sensor.isConnected());
    Pairing.idleFor(4);
    // Read only after the 4 seconds idled above; checked earlier, the started-activity queue would
    // not yet hold the request.
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());

    // Bluetooth on: the sensor is found and connected again at the next periodic scan.
    switchBluetooth(BluetoothAdapter.STATE_ON);
    // The periodic scan runs on a real-time Timer, so this waits in real time, up to 30 seconds.
    Alerts.waitFor(paired.sensor::isConnected, 30);

    // Back on the Status tab, then Yes: bleService is stopped and the process ends.
    paired.main.get().onBackPressed();
    AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
    SecurityManager phone = System.getSecurityManager();
    // checkExit turns System.exit into a SecurityException that carries the status, so exit(0)
    // arrives as the message "exit 0"; checkPermission allows everything else so the rest of the
    // test is not blocked.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }

      @Override
      public void checkPermission(Permission permission) {
      }
    });
    try {
      Alerts.tap(quit, DialogInterface.BUTTON_POSITIVE);
      // Reached only if the tap returns without trying to exit.
      fail("no exit");
    } catch (SecurityException e) {
      assertEquals("exit 0", e.getMessage());
    } finally {
      // Restored in finally, so later tests in the JVM run under the previous manager even when an
      // assertion fails.
      System.setSecurityManager(phone);
    }
    // Because exit threw, the recorded service stop must have been requested before System.exit
    // was called.
    Intent stopped = shadowOf(app).getNextStoppedService();
    assertEquals(bleService.class.getName(), stopped.getComponent().getClassName());
    assertTrue(paired.main.get().isFinishing());
  }

  /** The adapter changes state and the system tells the apps. */
  private static void switchBluetooth(int state) {
    // The adapter's state is set before the broadcast, so a receiver that reads the adapter sees
    // the new state.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    Pairing.idleFor(1);
  }
}
