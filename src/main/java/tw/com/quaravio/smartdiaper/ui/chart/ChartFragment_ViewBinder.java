/*
 * Binds nothing: bind ignores both arguments and returns Unbinder.EMPTY.
 */
package tw.com.quaravio.smartdiaper.ui.chart;

import butterknife.Unbinder;

public final class ChartFragment_ViewBinder {
  public Unbinder bind(ChartFragment target, Object source) {
    return Unbinder.EMPTY;
  }
}
