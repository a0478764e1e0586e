/*
 * Pairs a sensor named Amy and opens the third tab, the edit form. It checks the form's starting
 * values, then edits the name, gender, age and comfort threshold and saves. The new values must
 * appear both on the in-memory peripheral and in stored data, and the app must return to the
 * Status tab. It then removes the sensor and checks that every trace of it is gone: the peripheral
 * list, the view pager pages, the sensor selector, stored rows and the saved address list, and
 * that the simulated sensor is disconnected. The main field is set at the start of the test and
 * used by both helpers.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorravan.smartdiaper.bt.PeripheralsManager;
import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.lorravan.smartdiaper.data.local.model.PeripheralsDataStorageManager;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.ui.main.TabIDs;
import com.lorravan.smartdiaper.util.TinyDB;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class EditSensorTest {

  private MainActivity main;

  @Test
  public void editTabShowsAndChangesTheSensorAndRemovesIt() throws Exception {
    String mac = ParseRest.newMac();
    Pairing pairing = Pairing.pair(mac, "Amy");
    main = pairing.main.get();
    // The tab layout's first child holds the tab views; child 2 is the third tab, the edit form.
    ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tl)).getChildAt(0);
    tabs.getChildAt(2).performClick();
    EditText name = main.findViewById(R.id.edit_text_name);
    SeekBar threshold = main.findViewById(R.id.seekBar);
    // mac.substring(12) is the last two octets of a "XX:XX:XX:XX:XX:XX" address, e.g. "A1:B2", so
    // with the colon removed the Bluetooth name ends in "Sensor-A1B2".
    assertEquals("Amy Boy 45 years Sensor-" + mac.substring(12).replace(":", ""),
        name.getText() + " " + text(R.id.gender) + " " + text(R.id.age) + " " + text(R.id.bluetooth_name));
    // A newly paired sensor's comfort threshold sits at the middle of the seek bar.
    assertEquals(threshold.getMax() / 2, threshold.getProgress());

    // An empty name disables Done; any text enables it again.
    name.setText("");
    assertFalse(main.findViewById(R.id.editdone).isEnabled());
    name.setText("Bea");
    assertTrue(main.findViewById(R.id.editdone).isEnabled());
    // One tap on gender switches it, here from Boy to Girl.
    click(R.id.gender);
    click(R.id.age);
    MaterialDialog ages = (MaterialDialog) ShadowDialog.getLatestDialog();
    // The RecyclerView only has view holders for rows it has laid out, so it is scrolled to row 3
    // and the looper is run before that row's holder is looked up.
    ages.getRecyclerView().scrollToPosition(3);
    Pairing.idleFor(1);
    ages.getRecyclerView().findViewHolderForAdapterPosition(3).itemView.performClick();
    ages.getActionButton(DialogAction.POSITIVE).performClick();
    // Two steps above the middle gives a threshold weight of 2, as read back below.
    threshold.setProgress(threshold.getMax() / 2 + 2);
    click(R.id.editdone);

    assertEquals("Bea Girl 8 years", name.getText() + " " + text(R.id.gender) + " " + text(R.id.age));
    PeripheralManager peripheral = PeripheralsManager.getInstance().getItem(pairing.sensor.mac);
    assertEquals("Bea F 8 2", peripheral.storedName + " " + peripheral.gender + " " + peripheral.ageInMonths
        + " " + peripheral.diaperComfortLevelManager.getThresholdWeight());
    // Stored data is checked for name, gender and age; the threshold is checked only on the
    // in-memory peripheral.
    PeripheralManager stored = PeripheralsDataStorageManager.getStoredPeripheralData(pairing.sensor.mac).get(0);
    assertEquals("Bea F 8", stored.storedName + " " + stored.gender + " " + stored.ageInMonths);
    assertEquals("Bea", text(R.id.sensor_name));
    // Saving returns to the Status tab, whose header shows the new name.
    assertEquals(TabIDs.Status.getTitle(), text(R.id.title));

    tabs.getChildAt(2).performClick();
    click(R.id.remove);
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TinyDB tinyDB = new TinyDB(main);
    // The removal finishes off the main thread, so the test waits until the saved address list is
    // empty before checking the rest.
    ParseRest.await(() -> tinyDB.getListString("tinydb_ble_connected_device_address").isEmpty());
    assertEquals(0, PeripheralsManager.getInstance().size());
    assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
    assertEquals(0, ((ViewGroup) main.findViewById(R.id.selectSensorView)).getChildCount());
    assertEquals(0, PeripheralsDataStorageManager.getStoredPeripheralData(null).size());
    assertEquals("[]", tinyDB.getListString("tinydb_ble_connected_device_address").toString());
    assertFalse(pairing.sensor.isConnected());
  }

  /** A tap, then the main looper runs (the bindings ignore a second tap until it has). */
  private void click(int id) {
    main.findViewById(id).performClick();
    Pairing.idleFor(1);
  }

  private String text(int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }
}
