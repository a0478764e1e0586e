/*
 * Shows the splash layout. When the start_diaper view is clicked, it opens OnBoardingActivity and
 * finishes itself, so Back does not return to the splash. ButterKnife.bind attaches that click
 * handler and runs after setContentView, so the view already exists.
 */
package tw.com.quaravio.smartdiaper.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.ui.splash.OnBoardingActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        ButterKnife.bind(this);

        getBaseContext().getResources().getConfiguration();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @OnClick(R.id.start_diaper)
    public void onStartDiaper(){
        Intent intent = new Intent();
        intent.setClass(this, OnBoardingActivity.class);
        startActivity(intent);
        finish();
    }
}
