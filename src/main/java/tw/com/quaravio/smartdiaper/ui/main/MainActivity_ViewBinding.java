package tw.com.quaravio.smartdiaper.ui.main;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.a_2;
import butterknife.a.b_2;

import com.joanzapata.iconify.widget.IconTextView;
import com.lorravan.smartdiaper.R;

/**
 * Keeps the target and the clickable views so a() can undo every field assignment and listener
 * made in the constructor.
 */
public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  private View addSensorDeviceView;

  private View calendarView;

  public MainActivity_ViewBinding(final T target, b_2 finder, Object source) {
    this.target = target;

    View view;
    target.title = finder.a(source, R.id.title, "field 'title'", TextView.class);
    view = finder.a(source, R.id.add_sensor_device, "field 'addSensorDevice' and method 'onClickAddSensorDevice'");
    target.addSensorDevice = finder.a(view, R.id.add_sensor_device, "field 'addSensorDevice'", IconTextView.class);
    // Kept apart from target.addSensorDevice, because a() nulls that field before it detaches this
    // view's listener.
    addSensorDeviceView = view;
    view.setOnClickListener(new a_2() {
      @Override public void a(View v) {
        target.onClickAddSensorDevice(v);
      }
    });
    view = finder.a(source, R.id.calendar, "field 'calendar' and method 'showDatePicker'");
    target.calendar = finder.a(view, R.id.calendar, "field 'calendar'", IconTextView.class);
    calendarView = view;
    // The anonymous listener captures target, so the view holds a reference to the activity until
    // a() detaches it.
    view.setOnClickListener(new a_2() {
      @Override public void a(View v) {
        target.showDatePicker(v);
      }
    });
  }

  @Override public void a() {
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
