package tw.com.quaravio.smartdiaper.ui.record;

import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.a.b_2;

import com.lorravan.smartdiaper.R;

/**
 * Binds only listView and sets no listeners, so a() just nulls that field and the target.
 */
public class RecordFragment_ViewBinding<T extends RecordFragment> implements Unbinder {
  protected T target;

  public RecordFragment_ViewBinding(T target, b_2 finder, Object source) {
    this.target = target;

    target.listView = finder.a(source, R.id.list, "field 'listView'", ListView.class);
  }

  @Override public void a() {
    T target = this.target;
    // A second call throws, since the first call leaves target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.listView = null;

    this.target = null;
  }
}
