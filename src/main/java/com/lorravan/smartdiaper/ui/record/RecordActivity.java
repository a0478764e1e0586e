/*
 * Shows a log screen titled daily or weekly from the launching intent's frequency string and hosts
 * a RecordFragment in sensor_content to render the list; the back view finishes the activity.
 */
package com.lorravan.smartdiaper.ui.record;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.ui.BaseActivity;
import com.lorravan.smartdiaper.util.EventsManager;

public class RecordActivity extends BaseActivity{
    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.back)
    TextView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_activity);
        ButterKnife.bind(this);
        // The extra key is the text_frequency string resource, so the sender must use the same
        // resource. If the value is missing or matches neither Daily nor Weekly, the title keeps
        // its layout text.
        String mFreq = getIntent().getStringExtra(getString(R.string.text_frequency));

        if (EventsManager.EventFrequencyType.Daily.getValue().equals(mFreq)) {
            title.setText(getString(R.string.text_daily_log));
        } else if (EventsManager.EventFrequencyType.Weekly.getValue().equals(mFreq)) {
            title.setText(getString(R.string.weekly_log));
        }
        back.setText(getString(R.string.text_finish));
        // No arguments are passed; the fragment reads its data from this activity's intent itself.
        getSupportFragmentManager().beginTransaction().replace(R.id.sensor_content, RecordFragment.newInstance(null, null)).commit();
    }

    @OnClick(R.id.back)
    public void dissmiss(View view) {
        finish();
    }
}
