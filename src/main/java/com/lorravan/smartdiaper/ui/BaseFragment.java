/*
 * Base fragment whose onDestroy only delegates to the superclass.
 */
package com.lorravan.smartdiaper.ui;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
