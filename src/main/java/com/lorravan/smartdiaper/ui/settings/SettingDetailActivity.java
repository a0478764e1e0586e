/*
 * Hosts one settings detail page. onCreate shows the "TITLE" extra in the title view and fills the
 * setting_detail_content container with a fragment chosen by that title. The back view finishes
 * the activity.
 */
package com.lorravan.smartdiaper.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.ui.BaseActivity;

/**
 * Shows a settings detail page (product info or help) chosen by the "TITLE" extra
 */

public class SettingDetailActivity extends BaseActivity {

    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.back)
    TextView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_detail_activity);

        // Binding must come after setContentView, because the views are found in the inflated
        // layout; before this, title and back are null.
        ButterKnife.bind(this);

        String titleText = getIntent().getStringExtra("TITLE");
        title.setText(titleText);
        back.setText(getString(R.string.text_back));

        // The test reads the text back from the view, so a missing extra (setText(null) leaves
        // empty text) goes to the help branch. So does any title other than the product_info
        // string.
        if (title.getText().toString().equals(getString(R.string.product_info))) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setting_detail_content, SettingProductInfoFragment.newInstance())
                    .commit();
        }
        else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setting_detail_content, SettingHelpFragment.newInstance())
                    .commit();
        }

    }

    @OnClick(R.id.back)
    public void dissmiss(View view) {
        finish();
    }

}
