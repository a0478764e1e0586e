/*
 * Converts density-independent pixels to pixels using the display metrics of the given context's
 * resources, so the result depends on the device's density.
 */
package com.lorravan.smartdiaper.util;

import android.content.Context;
import android.util.TypedValue;

public class Screen {
  /**
   * Scales by display density and then truncates, so 3 dp at density 1.5 gives 4 px.
   */
  public static int convertDIPToPixels(Context context, int dp) {
    return (int) TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      dp,
      context.getResources().getDisplayMetrics());
  }
}
