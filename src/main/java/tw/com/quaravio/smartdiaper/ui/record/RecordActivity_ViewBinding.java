/*
 * Looks up title and back in the source view and stores both on the activity; the lookup fails if
 * either view is missing from it. It also makes clicks on back call dissmiss. The binding keeps
 * the target and the back view so that unbind() can clear the two fields and remove the listener.
 * A second unbind() throws.
 */
package tw.com.quaravio.smartdiaper.ui.record;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

/**
 * Sets title and back on the target and sends clicks on back to dissmiss. unbind() reverses all three.
 */
public class RecordActivity_ViewBinding<T extends RecordActivity> implements Unbinder {
  protected T target;

  private View backView;

  public RecordActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.back, "field 'back' and method 'dissmiss'");
    target.back = Utils.castView(view, R.id.back, "field 'back'", TextView.class);
    // Held apart from target.back, because unbind() nulls that field before it removes this view's
    // listener.
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.dissmiss(v);
      }
    });
  }

  @Override public void unbind() {
    T target = this.target;
    // A null target means unbind() already ran, so clearing the bindings twice is an error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title = null;
    target.back = null;

    backView.setOnClickListener(null);
    backView = null;

    this.target = null;
  }
}
