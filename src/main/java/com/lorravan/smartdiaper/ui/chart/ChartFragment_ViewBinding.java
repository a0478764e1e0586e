/*
 * Copies the views of the chart layout into the fields of a ChartFragment and sends clicks on the
 * clock and record views to its clock() and done() methods. The lookups go through ButterKnife's
 * Utils, which fail when a required view is missing. The constructor does all of the binding at
 * once. unbind() reverses it and may run only once, because it nulls target and a second call
 * throws.
 */
package com.lorravan.smartdiaper.ui.chart;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.BarChart;
import com.lorravan.smartdiaper.R;

public class ChartFragment_ViewBinding<T extends ChartFragment> implements Unbinder {
  /**
   * Held until unbind(); null afterwards marks the bindings as cleared.
   */
  protected T target;

  /**
   * Kept only so that unbind() can detach the click listener set on the clock view.
   */
  private View clockClickView;

  private View recordClickView;

  public ChartFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.dateTitleTextView = Utils.findRequiredViewAsType(source, R.id.date_title, "field 'dateTitleTextView'", TextView.class);
    // Looked up as a plain View first because the same view backs both the clockView field and the
    // click handler; the description string names both for the error message.
    view = Utils.findRequiredView(source, R.id.clock, "field 'clockView' and method 'clock'");
    target.clockView = Utils.castView(view, R.id.clock, "field 'clockView'", ClockView.class);
    clockClickView = view;
    // Clicks pass through ButterKnife's debouncing listener before they reach target.clock.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clock(p0);
      }
    });
    target.chart = Utils.findRequiredViewAsType(source, R.id.chart, "field 'chart'", BarChart.class);
    target.dateRadioGroup = Utils.findRequiredViewAsType(source, R.id.date_selected, "field 'dateRadioGroup'", RadioGroup.class);
    target.dailyLogDiaperChangeCountLabel = Utils.findRequiredViewAsType(source, R.id.diaper_label, "field 'dailyLogDiaperChangeCountLabel'", TextView.class);
    target.dailyLogDiaperChangeCountTextView = Utils.findRequiredViewAsType(source, R.id.diaper_content, "field 'dailyLogDiaperChangeCountTextView'", TextView.class);
    target.dailyLogAlarmsCountLabel = Utils.findRequiredViewAsType(source, R.id.soilage_label, "field 'dailyLogAlarmsCountLabel'", TextView.class);
    target.dailyLogAlarmsCountTextView = Utils.findRequiredViewAsType(source, R.id.soilage_content, "field 'dailyLogAlarmsCountTextView'", TextView.class);
    target.dailyLogAverageDelayTimeLabel = Utils.findRequiredViewAsType(source, R.id.delay_label, "field 'dailyLogAverageDelayTimeLabel'", TextView.class);
    target.dailyLogAverageDelayTimeTextView = Utils.findRequiredViewAsType(source, R.id.delay_content, "field 'dailyLogAverageDelayTimeTextView'", TextView.class);
    // Same pattern as the clock view: one lookup serves both the recordButton field and the done()
    // handler.
    view = Utils.findRequiredView(source, R.id.record_button, "field 'recordButton' and method 'done'");
    target.recordButton = Utils.castView(view, R.id.record_button, "field 'recordButton'", Button.class);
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
    T target = this.target;
    // Guards against a repeated unbind, which would otherwise dereference listener views that are
    // already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.dateTitleTextView = null;
    target.clockView = null;
    target.chart = null;
    target.dateRadioGroup = null;
    target.dailyLogDiaperChangeCountLabel = null;
    target.dailyLogDiaperChangeCountTextView = null;
    target.dailyLogAlarmsCountLabel = null;
    target.dailyLogAlarmsCountTextView = null;
    target.dailyLogAverageDelayTimeLabel = null;
    target.dailyLogAverageDelayTimeTextView = null;
    target.recordButton = null;

    // Removing the listeners makes the views drop the anonymous handlers that capture the
    // fragment.
    clockClickView.setOnClickListener(null);
    clockClickView = null;
    recordClickView.setOnClickListener(null);
    recordClickView = null;

    // Cleared last so that the check above rejects any later call.
    this.target = null;
  }
}
