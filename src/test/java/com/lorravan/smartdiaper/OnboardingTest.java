/*
 * Walks the first-run screens by hand: launcher to splash, the splash's start button to the
 * onboarding pager, and the pager's four pages with their dots checked. The last page's button
 * leads to the sensor screen, which is identified by its title. Pairing.next checks the class of
 * each activity the app starts, and Pairing.close checks that the screen being left has finished
 * itself.
 */
package com.lorravan.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.lorravan.smartdiaper.ui.sensor.SensorActivity;
import com.lorravan.smartdiaper.ui.splash.OnBoardingActivity;
import com.lorravan.smartdiaper.ui.splash.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OnboardingTest {

  @Test
  public void splashStartLeadsThroughTheOnboardingPagesToTheSensorScreen() throws Exception {
    Pairing.launch();
    ActivityController<SplashActivity> splash = Pairing.next(SplashActivity.class);
    splash.get().findViewById(R.id.start_diaper).performClick();
    Pairing.close(splash);

    OnBoardingActivity onboarding = Pairing.next(OnBoardingActivity.class).get();
    ViewPager pager = onboarding.findViewById(R.id.viewpager);
    int[] dots = {R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4};
    assertEquals(dots.length, pager.getAdapter().getCount());
    // Page 0 is shown at start, so the loop moves through pages 1 to 3; on each, only the current
    // page's dot uses circle_h.
    for (int page = 1; page < dots.length; page++) {
      pager.setCurrentItem(page);
      // The dots are read only after the looper has run the page change.
      Pairing.idleFor(1);
      for (int dot = 0; dot < dots.length; dot++) {
        ImageView view = onboarding.findViewById(dots[dot]);
        assertEquals(dot == page ? R.drawable.circle_h : R.drawable.circle,
            shadowOf(view.getDrawable()).getCreatedFromResId());
      }
    }
    // The loop leaves the pager on its last page, where the button that leads on is tapped.
    onboarding.findViewById(R.id.over_btn).performClick();

    SensorActivity sensorScreen = Pairing.next(SensorActivity.class).get();
    assertEquals(sensorScreen.getString(R.string.look_for_new_sensors),
        ((TextView) sensorScreen.findViewById(R.id.title)).getText().toString());
  }
}
