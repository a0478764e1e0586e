/*
 * Shows the help answers page inside SettingDetailActivity by inflating a fixed layout. It takes
 * no arguments and keeps no state, and its lifecycle overrides only call through to the base
 * class.
 */
package com.lorravan.smartdiaper.ui.settings;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.lorravan.smartdiaper.R;

/**
 * 類別說明：
 * SettingDetailActivity展示的問題解答內容
 */
public class SettingHelpFragment extends Fragment {

    public static String TAG = "SettingHelpFragment";

    public static SettingHelpFragment newInstance() {
        SettingHelpFragment fragment = new SettingHelpFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and the fragment manager attaches the returned
        // view to the activity's content container.
        View rootView = inflater.inflate(R.layout.setting_help_fragment, null);
        ButterKnife.bind(this, rootView);

        return rootView;
    }
}
