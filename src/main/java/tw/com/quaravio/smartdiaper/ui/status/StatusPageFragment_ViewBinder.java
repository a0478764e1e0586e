package tw.com.quaravio.smartdiaper.ui.status;

import butterknife.Unbinder;
import butterknife.internal.ViewBinder;

public final class StatusPageFragment_ViewBinder implements ViewBinder<StatusPageFragment> {
    @Override public Unbinder bind(butterknife.internal.Finder finder, StatusPageFragment target,
        Object source) {
      return new StatusPageFragment_ViewBinding<>(target, finder, source);
    }
  }
