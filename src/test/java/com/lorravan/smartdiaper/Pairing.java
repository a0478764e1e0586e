package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import androidx.viewpager.widget.ViewPager;
import com.lorravan.smartdiaper.sim.SimulatedSensor;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.ui.sensor.SensorActivity;
import com.lorravan.smartdiaper.ui.splash.OnBoardingActivity;
import com.lorravan.smartdiaper.ui.splash.SplashActivity;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Pairs a simulated sensor through the app's own screens, as a user does on a phone with Bluetooth
 * on and the app's permissions granted: launcher, splash, onboarding, sensor screen (tap the listed
 * sensor), add form (name, Done), back on the tabs. Tests run with {@code @LazyApplication(LazyLoad.ON)};
 * the app keeps its state in statics, so each test class boots it once (surefire gives each class
 * its own JVM).
 */
final class Pairing {

  final SimulatedSensor sensor;
  final ActivityController<MainActivity> main;

  private Pairing(SimulatedSensor sensor, ActivityController<MainActivity> main) {
    this.sensor = sensor;
    this.main = main;
  }

  /** A sensor with this address, paired under this name, reporting; the tabs in front. */
  static Pairing pair(String mac, String name) throws Exception {
    return pair(launch(), mac, name);
  }

  /** The same, from a launcher activity opened by {@link #launch()}. */
  static Pairing pair(ActivityController<MainActivity> main, String mac, String name) {
    ActivityController<SensorActivity> screen = toSensorScreen(main);
    SimulatedSensor sensor = new SimulatedSensor(mac);
    connect(screen, sensor);
    ((EditText) screen.get().findViewById(R.id.baby_name)).setText(name);
    done(screen, main);
    idleFor(3);
    return new Pairing(sensor, main);
  }

  /** Boots the app on a phone with Bluetooth on and the app's permissions granted; opens the launcher. */
  static ActivityController<MainActivity> launch() throws Exception {
    Phone.bootApp();
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_NETWORK_STATE);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return Robolectric.buildActivity(MainActivity.class, launch).setup();
  }

  /** Splash start button, the onboarding pages to the last one's button: the sensor screen. */
  static ActivityController<SensorActivity> toSensorScreen(ActivityController<MainActivity> main) {
    ActivityController<SplashActivity> splash = next(SplashActivity.class);
    main.pause().stop();
    splash.get().findViewById(R.id.start_diaper).performClick();
    close(splash);
    ActivityController<OnBoardingActivity> onboarding = next(OnBoardingActivity.class);
    ((ViewPager) onboarding.get().findViewById(R.id.viewpager)).setCurrentItem(3);
    idleFor(1);
    onboarding.get().findViewById(R.id.over_btn).performClick();
    close(onboarding);
    return next(SensorActivity.class);
  }

  /**
   * Taps the sensor in the sensor screen's list and waits for the add form. The app drops its
   * first link attempt (the end of the old state stream posts a Disconnect) and connects at the
   * screen's next scan, 8 s on.
   */
  static void connect(ActivityController<SensorActivity> screen, SimulatedSensor sensor) {
    idleFor(1);
    ListView list = screen.get().findViewById(R.id.list);
    for (int i = 0; i < list.getCount(); i++) {
      if (sensor.mac.equals(list.getItemAtPosition(i))) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
      }
    }
    idleFor(10);
  }

  /** Add form's Done, then the dialog's OK; back on the tabs. */
  static void done(ActivityController<SensorActivity> screen, ActivityController<MainActivity> main) {
    screen.get().findViewById(R.id.done).performClick();
    idleFor(1);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idleFor(1);
    close(screen);
    main.restart().resume();
    idleFor(1);
  }

  /** Builds the activity the app started last, checking that it is of this class. */
  static <T extends Activity> ActivityController<T> next(Class<T> type) {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** Ends an activity that finished itself, as the system does. */
  static void close(ActivityController<? extends Activity> activity) {
    assertEquals(true, activity.get().isFinishing());
    activity.pause().stop().destroy();
  }

  static void idleFor(long seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }
}
