package tw.com.quaravio.smartdiaper.ui.status;

import butterknife.Unbinder;
import butterknife.internal.ViewBinder;

public final class StatusFragment_ViewBinder implements ViewBinder<StatusFragment> {
    @Override public Unbinder bind(butterknife.internal.Finder finder, StatusFragment target,
        Object source) {
      return new StatusFragment_ViewBinding<>(target, finder, source);
    }
  }
