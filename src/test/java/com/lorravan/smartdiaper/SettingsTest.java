/*
 * Exercises the Settings tab of a paired app from start to quit. It checks the defaults, changes
 * five rows, and verifies the stored values, the change broadcasts and the sensor's new period. It
 * opens the help, contact, product info, site and warranty rows, and finally quits through two
 * Backs and Yes, catching System.exit with a security manager. The static helpers are also used by
 * SettingsRulesTest.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorravan.smartdiaper.bt.bleService;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.ui.settings.SettingDetailActivity;
import com.lorravan.smartdiaper.ui.settings.SettingFragment;
import com.lorravan.smartdiaper.ui.settings.SettingHelpFragment;
import com.lorravan.smartdiaper.util.SettingsManager;
import com.lorravan.smartdiaper.util.SettingsManager.Settings;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SettingsTest {

  /**
   * Set at the start of the test and read by values, toggle and open.
   */
  private MainActivity main;
  private ListView list;

  @Test
  public void settingsRowsShowStoreAndAnnounceValuesOpenPagesAndLinks() throws Exception {
    Pairing pairing = Pairing.pair(ParseRest.newMac(), "Amy");
    main = pairing.main.get();
    list = settingsList(main);
    // Defaults after pairing: both switches on, 5 min reminders, Fahrenheit, 5 sec data rate.
    assertEquals("true 5 min true Fahrenheit 5 sec", values());

    // Reminder entry 3 is 15 min, unit entry 0 is Celsius, and rate entry 2 is 10 sec, as
    // SettingsRulesTest maps them.
    toggle(1);
    toggle(4);
    choose(list, 2, 3);
    choose(list, 6, 0);
    choose(list, 7, 2);
    // Lets the posted broadcasts and the update to the sensor run.
    Pairing.idleFor(1);
    assertEquals("false 15 min false Celsius 10 sec", values());
    SettingsManager settings = SettingsManager.getInstance();
    assertEquals("false false 15 0 10", settings.getBooleanProperty(Settings.WetDiaperSoundAndVibrate) + " "
        + settings.getBooleanProperty(Settings.LostConnectionSoundAndVibrate) + " "
        + settings.getIntProperty(Settings.TimeBetweenReminders) + " "
        + settings.getIntProperty(Settings.TemperatureUnitType) + " " + settings.getIntProperty(Settings.SensorDataRate));
    List<String> announced = new ArrayList<>();
    // Collects the ID extra of every setting-changed broadcast; only the last five are compared,
    // so any earlier broadcasts do not matter.
    for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if (String.valueOf(InAppMessageID.SettingChangedNotification).equals(i.getAction())) {
        announced.add(i.getStringExtra("ID"));
      }
    }
    assertEquals(List.of("WetDiaperSoundAndVibrate", "LostConnectionSoundAndVibrate",
        "Notifications_TimeBetweenReminders", "TemperatureUnitType", "SensorDataRate"),
        announced.subList(announced.size() - 5, announced.size()));
    // The simulated sensor now reports every 10 seconds, matching the new data rate.
    assertEquals(10, pairing.sensor.period);

    // Rows 9 to 13 are help, contact, product info, the website and the warranty; the help and
    // info pages are built from the intents their taps start.
    SettingDetailActivity help = Robolectric.buildActivity(SettingDetailActivity.class, open(9)).setup().get();
    assertEquals("Help", ((TextView) help.findViewById(R.id.title)).getText().toString());
    assertTrue(help.getSupportFragmentManager().findFragmentById(R.id.setting_detail_content) instanceof SettingHelpFragment);
    assertEquals("https://www.example.com/contact", browsed(open(10)));
    SettingDetailActivity info = Robolectric.buildActivity(SettingDetailActivity.class, open(11)).setup().get();
    assertEquals("Product info 1.2.3 Oct 16, 2023 07:10:32 UTC", ((TextView) info.findViewById(R.id.title)).getText()
        + " " + ((TextView) info.findViewById(R.id.appVersionField)).getText()
        + " " + ((TextView) info.findViewById(R.id.appLastBuiltField)).getText());
    assertEquals("https://soundcloud.com/sample-artist-a/tracks", link(info, R.id.alarm_music_link));
    assertEquals("https://soundcloud.com/sample-artist-b/milk", link(info, R.id.disconnect_music_link));
    assertEquals("https://www.example.com/", browsed(open(12)));
    assertEquals("https://www.example.com/warranty", browsed(open(13)));

    // quit: Back to the Status tab, Back again, Yes
    main.onBackPressed();
    main.onBackPressed();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Allows every permission except exit, so System.exit(0) becomes a SecurityException and the
    // test JVM keeps running.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission perm) {
      }

      @Override
      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      // The exit runs from work posted after Yes, so idling is what triggers it; fail() catches
      // the case where no exit happens.
      Pairing.idleFor(1);
      fail();
    } catch (SecurityException e) {
      assertEquals("exit 0", e.getMessage());
    } finally {
      // Removed even on failure, so later tests run without it.
      System.setSecurityManager(null);
    }
    // The Bluetooth service was stopped before the exit.
    assertEquals(bleService.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    assertTrue(main.isFinishing());
  }

  /** Switch, reminder, switch, unit and data rate rows as shown. */
  private String values() {
    return ((SwitchCompat) row(list, 1).findViewById(R.id.settingsRowSwitch)).isChecked() + " " + desc(list, 2) + " "
        + ((SwitchCompat) row(list, 4).findViewById(R.id.settingsRowSwitch)).isChecked() + " " + desc(list, 6) + " "
        + desc(list, 7);
  }

  /** The user's tap on a row's switch. */
  private void toggle(int position) {
    SwitchCompat s = row(list, position).findViewById(R.id.settingsRowSwitch);
    // Pressed first, as under a real touch, so code that tells a user tap from a programmatic
    // change with isPressed sees a tap.
    s.setPressed(true);
    s.performClick();
  }

  /** The Settings tab's list. */
  static ListView settingsList(MainActivity main) {
    ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tl)).getChildAt(0);
    // The fourth tab shows the Settings fragment; the fragment is found by type, and get() throws
    // if it is missing.
    tabs.getChildAt(3).performClick();
    return main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SettingFragment)
        .findFirst().get().getView().findViewById(R.id.list);
  }

  static View row(ListView list, int position) {
    // A fresh row on each call, so it always reflects the current stored settings.
    return list.getAdapter().getView(position, null, list);
  }

  static String desc(ListView list, int position) {
    return ((TextView) row(list, position).findViewById(R.id.desc)).getText().toString();
  }

  /** Taps a row, then an entry of its dialog, then Done. */
  static void choose(ListView list, int position, int entry) {
    list.performItemClick(row(list, position), position, position);
    MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
    // Idling lets the dialog's RecyclerView lay out; otherwise findViewHolderForAdapterPosition
    // would return null.
    shadowOf(Looper.getMainLooper()).idle();
    dialog.getRecyclerView().findViewHolderForAdapterPosition(entry).itemView.performClick();
    // The entry is kept only once the positive button is pressed.
    dialog.getActionButton(DialogAction.POSITIVE).performClick();
  }

  /** Taps a row; the activity it starts. */
  private Intent open(int position) {
    list.performItemClick(row(list, position), position, position);
    // Pops the intent the tap started; the caller builds the page from it or reads the link it
    // opens.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  private static String link(Activity page, int id) {
    page.findViewById(id).performClick();
    // Lets the click's handling start the browser activity before it is read.
    Pairing.idleFor(1);
    return browsed(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  /** The address a browser intent opens. */
  private static String browsed(Intent intent) {
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    // The data string is the URI the browser would open.
    return intent.getDataString();
  }
}
