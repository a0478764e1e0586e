/*
 * Walks every entry of the three choice dialogs on the Settings list, recording the integer each
 * one stores and the text its row then shows. It then writes integers that no entry produces and
 * checks what the rows fall back to. Row positions and the choose and desc helpers are shared with
 * SettingsTest.
 */
package com.lorravan.smartdiaper;

import static com.lorravan.smartdiaper.SettingsTest.choose;
import static com.lorravan.smartdiaper.SettingsTest.desc;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import com.lorravan.smartdiaper.util.SettingsManager;
import com.lorravan.smartdiaper.util.SettingsManager.Settings;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SettingsRulesTest {

  /** Each dialog entry stores its value, the row shows it back; values no entry gives fall back. */
  @Test
  public void choicesMapToStoredValuesAndBackToRowTexts() throws Exception {
    ListView list = SettingsTest.settingsList(Pairing.launch().get());
    SettingsManager settings = SettingsManager.getInstance();
    List<String> shown = new ArrayList<>();
    // Row 7 is the data rate with six entries, row 2 the reminder interval with four, and row 6
    // the temperature unit with two.
    for (int entry = 0; entry < 6; entry++) {
      choose(list, 7, entry);
      shown.add(settings.getIntProperty(Settings.SensorDataRate) + "=" + desc(list, 7));
    }
    for (int entry = 0; entry < 4; entry++) {
      choose(list, 2, entry);
      shown.add(settings.getIntProperty(Settings.TimeBetweenReminders) + "=" + desc(list, 2));
    }
    for (int entry = 0; entry < 2; entry++) {
      choose(list, 6, entry);
      shown.add(settings.getIntProperty(Settings.TemperatureUnitType) + "=" + desc(list, 6));
    }
    // The order in the text follows the loops, so a reordered dialog entry fails here.
    assertEquals("[3=3 sec, 5=5 sec, 10=10 sec, 30=30 sec, 60=1 min, 120=2 min, 1=1 min, 5=5 min, 10=10 min, "
        + "15=15 min, 0=Celsius, 1=Fahrenheit]", shown.toString());

    // Neither 7 nor 2 is produced by any entry; each row falls back to its first entry's text: 3
    // sec, 1 min and Celsius.
    settings.setIntegerProperty(Settings.SensorDataRate, 7);
    settings.setIntegerProperty(Settings.TimeBetweenReminders, 7);
    settings.setIntegerProperty(Settings.TemperatureUnitType, 2);
    assertEquals("3 sec 1 min Celsius", desc(list, 7) + " " + desc(list, 2) + " " + desc(list, 6));
  }
}
