package tw.com.quaravio.smartdiaper.ui;

import androidx.fragment.app.Fragment;

import com.squareup.leakcanary.RefWatcher;

import tw.com.quaravio.smartdiaper.DiaperApplication;

public class DiaperFragment extends Fragment {
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The watcher may be null, and then this fragment is skipped.
        RefWatcher refWatcher = DiaperApplication.getRefWatcher(getActivity());
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }
}
