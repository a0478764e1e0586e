package tw.com.quaravio.smartdiaper.ui.main;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.joanzapata.iconify.widget.IconTextView;
import com.lorravan.smartdiaper.R;

/**
 * Keeps the target and the clickable views so unbind() can undo every field assignment and listener
 * made in the constructor.
 */
public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  private View addSensorDeviceView;

  private View calendarView;

  public MainActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.add_sensor_device, "field 'addSensorDevice' and method 'onClickAddSensorDevice'");
    target.addSensorDevice = Utils.castView(view, R.id.add_sensor_device, "field 'addSensorDevice'", IconTextView.class);
    // Kept apart from target.addSensorDevice, because unbind() nulls that field before it detaches this
    // view's listener.
    addSensorDeviceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClickAddSensorDevice(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.calendar, "field 'calendar' and method 'showDatePicker'");
    target.calendar = Utils.castView(view, R.id.calendar, "field 'calendar'", IconTextView.class);
    calendarView = view;
    // The anonymous listener captures target, so the view holds a reference to the activity until
    // unbind() detaches it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.showDatePicker(v);
      }
    });
  }

  @Override public void unbind() {
    T target = this.target;
    // A second call throws, since the first call leaves target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title = null;
    target.addSensorDevice = null;
    target.calendar = null;

    // Detaching drops the listeners' captured references to target.
    addSensorDeviceView.setOnClickListener(null);
    addSensorDeviceView = null;
    calendarView.setOnClickListener(null);
    calendarView = null;

    this.target = null;
  }
}
