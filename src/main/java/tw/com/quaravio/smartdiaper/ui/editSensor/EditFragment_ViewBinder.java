package tw.com.quaravio.smartdiaper.ui.editSensor;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Creates the binding for EditFragment; the returned Unbinder releases its views.
 */
public final class EditFragment_ViewBinder implements ViewBinder<EditFragment> {
  @Override
  public Unbinder bind(Finder finder, EditFragment target, Object source) {
    return new EditFragment_ViewBinding<>(target, finder, source);
  }
}
