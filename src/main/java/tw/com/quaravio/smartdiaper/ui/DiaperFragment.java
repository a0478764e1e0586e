package tw.com.quaravio.smartdiaper.ui;

import android.support.v4.app.Fragment;

import tw.com.quaravio.smartdiaper.DiaperApplication;

public class DiaperFragment extends Fragment {
    @Override
    public void r() {
        super.r();
        // The tracker may be null, and then this fragment is skipped.
        com.c.a.a_2 t = DiaperApplication.getAppTracker(i());
        if (t != null) {
            t.a(this);
        }
    }
}
