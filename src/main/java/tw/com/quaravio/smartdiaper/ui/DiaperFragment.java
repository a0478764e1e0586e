package tw.com.quaravio.smartdiaper.ui;

import androidx.fragment.app.Fragment;

import tw.com.quaravio.smartdiaper.DiaperApplication;

public class DiaperFragment extends Fragment {
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tracker may be null, and then this fragment is skipped.
        com.squareup.leakcanary.RefWatcher t = DiaperApplication.getRefWatcher(getActivity());
        if (t != null) {
            t.watch(this);
        }
    }
}
