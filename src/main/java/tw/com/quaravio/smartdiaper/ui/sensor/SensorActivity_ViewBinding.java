/*
 * Binds SensorActivity's title TextView from a root view and clears it on unbind. The constructor
 * fails through findRequiredViewAsType if the layout lacks that id. unbind may run only once; a
 * second call throws IllegalStateException because target is already null.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class SensorActivity_ViewBinding<T extends SensorActivity> implements Unbinder {
  protected T target;

  public SensorActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
  }

  @Override public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title = null;

    this.target = null;
  }
}
