package tw.com.quaravio.smartdiaper.ui.status;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import com.lorravan.smartdiaper.R;

public class StatusFragment_ViewBinding<T extends StatusFragment> implements Unbinder {
  protected T target;

  public StatusFragment_ViewBinding(T target, butterknife.internal.Finder finder, Object source) {
    this.target = target;

    target.viewPager = finder.a(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.selectSensorView = finder.a(source, R.id.selectSensorView, "field 'selectSensorView'", LinearLayout.class);
  }

  @Override public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewPager = null;
    target.selectSensorView = null;

    this.target = null;
  }
}
