/*
 * Shows the splash layout and binds its start button, which opens onboarding.
 */
package com.lorravan.smartdiaper.ui.splash;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.ui.BaseActivity;

public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        ButterKnife.bind(this);
        getBaseContext().getResources()
                .getConfiguration();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Finishing after starting onboarding takes the splash screen off the back stack, so Back does
     * not return to it.
     */
    @OnClick(R.id.start_diaper)
    public void onStartDiaper() {
        Intent intent = new Intent();
        intent.setClass(this, OnBoardingActivity.class);
        startActivity(intent);
        finish();
    }

}
