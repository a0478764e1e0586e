/*
 * Base activity that reports the app's foreground state to the application object and offers a way
 * to hide the soft keyboard. Resuming always marks the app foreground. Stopping asks the lifecycle
 * manager instead of forcing false.
 */
package com.lorravan.smartdiaper.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.util.SDAppLifeCycleManager;

public class BaseActivity extends AppCompatActivity {

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // With no focused view, a fresh View stands in so getWindowToken is not called on null.
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DiaperApplication.getInstance().SetForeGroundStatus(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The value is re-queried rather than set to false, because stopping one activity need not
        // mean the app has left the foreground.
        DiaperApplication.getInstance().SetForeGroundStatus(SDAppLifeCycleManager.isAppInForeground());
    }
}
