/*
 * Boots the app as a launcher would and prints what results. MainActivity is set up from the
 * package's launch intent, and if it started another activity, that one is built and set up in
 * turn. The method then polls for up to ten seconds, sleeping in real time and idling the main
 * looper, until a Parse user exists. It prints the user, the activity's class and title, and every
 * visible non-empty text in its view tree.
 */
package com.lorravan.smartdiaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.parse.ParseUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The README's start command: the host (Robolectric) creates the Application, the launcher intent
 * opens MainActivity, the main looper runs, and what the user sees is printed as the app reaches
 * the splash screen. Run by scripts/start-app.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStart {

  @Test
  public void start() throws Exception {
    Phone.bootApp();
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity shown = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // Only the first activity MainActivity started is followed; anything that second screen starts
    // is not built.
    Intent next = shadowOf(app).getNextStartedActivity();
    if (next != null) {
      shown = Robolectric.buildActivity(
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }
    // At most 100 rounds of 100 ms; the loop ends as soon as a current user exists, and idling
    // each round delivers any callbacks posted meanwhile.
    for (int i = 0; i < 100 && ParseUser.getCurrentUser() == null; i++) {
      SystemClock.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("Parse user: " + (ParseUser.getCurrentUser() == null ? "-" : ParseUser.getCurrentUser().getUsername()));
    System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
    print(shown.getWindow().getDecorView());
  }

  private static void print(View v) {
    // A view that is invisible or gone is skipped along with its whole subtree.
    if (v.getVisibility() != View.VISIBLE) return;
    // Depth-first, parent before children; empty texts are not printed.
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
  }
}
