package tw.com.quaravio.smartdiaper.ui.chart;

import butterknife.Unbinder;
import butterknife.a.b_2;
import butterknife.a.c_2;

public final class ChartFragment_ViewBinder implements c_2<ChartFragment> {
  @Override
  public Unbinder a(b_2 finder, ChartFragment target, Object source) {
    return new ChartFragment_ViewBinding<>(target, finder, source);
  }
}
