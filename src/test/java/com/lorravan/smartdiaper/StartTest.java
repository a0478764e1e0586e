/*
 * With no sensor paired, booting the app must run the Bluetooth service in the foreground, and the
 * launcher intent on MainActivity must redirect to the splash screen. Phone.bootApp runs first
 * because it must register the service's binder before the Application is created.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.lorravan.smartdiaper.bt.bleService;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.ui.splash.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {

  @Test
  public void launcherWithNoSensorOpensSplashAndRunsBleServiceInForeground() throws Exception {
    bleService service = Phone.bootApp();
    // A foreground notification is recorded only if the service called startForeground.
    assertNotNull(shadowOf(service).getLastForegroundNotification());

    Application app = RuntimeEnvironment.getApplication();
    // The same intent a launcher sends, taken from the package manager.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Robolectric.buildActivity(MainActivity.class, launch).setup();
    // Runs the work that starts the splash activity.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(SplashActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }
}
