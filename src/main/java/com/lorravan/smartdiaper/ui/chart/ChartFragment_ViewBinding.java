package tw.com.quaravio.smartdiaper.ui.chart;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.github.mikephil.charting.charts.BarChart;
import com.lorravan.smartdiaper.R;

/**
 * Binds ChartFragment's views and click handlers. The two clickable views are kept so unbind() can
 * detach their listeners.
 */
public class ChartFragment_ViewBinding<T extends ChartFragment> implements Unbinder {
  protected T target;

  private View clockClickView;

  private View recordClickView;

  public ChartFragment_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    target.dateTextView = finder.a(source, R.id.date_title, "field 'dateTextView'", TextView.class);
    // The clock view is looked up once and serves as both the clockView field and the target of
    // the clock click handler.
    view = finder.a(source, R.id.clock, "field 'clockView' and method 'clock'");
    target.clockView = finder.a(view, R.id.clock, "field 'clockView'", ClockView.class);
    clockClickView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so clock() runs once per tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clock(p0);
      }
    });
    target.barChart = finder.a(source, R.id.chart, "field 'barChart'", BarChart.class);
    target.dateRadioGroup = finder.a(source, R.id.date_selected, "field 'dateRadioGroup'", RadioGroup.class);
    target.diaperChangeEventsCountLabel = finder.a(source, R.id.diaper_label, "field 'diaperChangeEventsCountLabel'", TextView.class);
    target.diaperChangeEventsCountField = finder.a(source, R.id.diaper_content, "field 'diaperChangeEventsCountField'", TextView.class);
    target.diaperSoilageEventsCountLabel = finder.a(source, R.id.soilage_label, "field 'diaperSoilageEventsCountLabel'", TextView.class);
    target.diaperSoilageEventsCountField = finder.a(source, R.id.soilage_content, "field 'diaperSoilageEventsCountField'", TextView.class);
    target.averageDelayLabel = finder.a(source, R.id.delay_label, "field 'averageDelayLabel'", TextView.class);
    target.averageDelayField = finder.a(source, R.id.delay_content, "field 'averageDelayField'", TextView.class);
    // The record button is looked up once and serves as both the recordButton field and the target
    // of done().
    view = finder.a(source, R.id.record_button, "field 'recordButton' and method 'done'");
    target.recordButton = finder.a(view, R.id.record_button, "field 'recordButton'", Button.class);
    recordClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.done(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind() finds target null and throws, because target is cleared only at the very
    // end.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.dateTextView = null;
    target.clockView = null;
    target.barChart = null;
    target.dateRadioGroup = null;
    target.diaperChangeEventsCountLabel = null;
    target.diaperChangeEventsCountField = null;
    target.diaperSoilageEventsCountLabel = null;
    target.diaperSoilageEventsCountField = null;
    target.averageDelayLabel = null;
    target.averageDelayField = null;
    target.recordButton = null;

    // The listeners capture the target, so they are removed here to keep the views from holding
    // the fragment.
    clockClickView.setOnClickListener(null);
    clockClickView = null;
    recordClickView.setOnClickListener(null);
    recordClickView = null;

    this.target = null;
  }
}
