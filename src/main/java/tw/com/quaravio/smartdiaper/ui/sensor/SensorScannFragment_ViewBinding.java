/*
 * Wires a SensorScannFragment to its layout. The constructor looks up and casts each required view
 * into the fragment's fields and hooks the remove button to cancel(); unbind() clears all of them
 * again, so the fragment must not use these fields after unbind.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class SensorScannFragment_ViewBinding<T extends SensorScannFragment> implements Unbinder {
  protected T target;

  private View cancelView;

  public SensorScannFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the field if the id is missing from the
    // layout or the view has a different type.
    target.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", ListView.class);
    target.scanningAnimationView = Utils.findRequiredViewAsType(source, R.id.scanningAnimation, "field 'scanningAnimationView'", SemiCircleLoadingView.class);
    target.foundAnimationView = Utils.findRequiredViewAsType(source, R.id.foundAnimation, "field 'foundAnimationView'", ImageView.class);
    target.foundAnimationView2 = Utils.findRequiredViewAsType(source, R.id.foundAnimation2, "field 'foundAnimationView2'", ImageView.class);
    target.sensorImage = Utils.findRequiredViewAsType(source, R.id.sensorImage, "field 'sensorImage'", ImageView.class);
    cancelView = Utils.findRequiredView(source, R.id.remove, "method 'cancel'");
    // The debouncing listener drops rapid repeat clicks, so a quick double tap calls cancel() only
    // once.
    cancelView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is cleared at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.listView = null;
    target.scanningAnimationView = null;
    target.foundAnimationView = null;
    target.foundAnimationView2 = null;
    target.sensorImage = null;

    cancelView.setOnClickListener(null);
    cancelView = null;

    this.target = null;
  }
}
