/*
 * Binds SettingDetailActivity's title and back views and routes back taps to its dissmiss method.
 * unbind clears both fields and removes the listener, and it throws IllegalStateException if
 * called a second time.
 */
package tw.com.quaravio.smartdiaper.ui.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class SettingDetailActivity_ViewBinding<T extends SettingDetailActivity> implements Unbinder {
  protected T target;

  private View backView;

  public SettingDetailActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    // The back view is looked up once and serves as both the field and the click source, so it is
    // kept in backView for unbind to detach.
    view = Utils.findRequiredView(source, R.id.back, "field 'back' and method 'dissmiss'");
    target.back = Utils.castView(view, R.id.back, "field 'back'", TextView.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dissmiss(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.title = null;
    target.back = null;

    backView.setOnClickListener(null);
    backView = null;

    this.target = null;
  }
}
