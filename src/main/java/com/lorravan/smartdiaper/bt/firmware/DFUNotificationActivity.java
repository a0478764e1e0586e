/*
 * Opened from the DFU notification, this activity never shows itself and always finishes in
 * onCreate. If the app has no other activities in the task, it relaunches the app before
 * finishing.
 */
package com.lorravan.smartdiaper.bt.firmware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorravan.smartdiaper.ui.main.MainActivity;

public class DFUNotificationActivity extends Activity {

    private EditText input;
    private CheckBox newline;
    private TextView messages;
    private Button send;

    static final String SERVICE_BOUND = "ServiceBound";

    final String TAG = "DFUNotificationActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Being task root means the app was not open beneath this activity. So MainActivity is
        // started, and a second MainActivity carrying the notification's extras is stacked above
        // it.
        if (isTaskRoot()){

            // DFU was launched from the notification - open app in main activity, then open activity with an intent.
            Intent mainActivityIntent = new Intent(this, MainActivity.class);

            Intent returningActivityIntent = new Intent(this, MainActivity.class);
            returningActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            returningActivityIntent.putExtras(getIntent().getExtras());
            startActivities(new Intent[]{mainActivityIntent, returningActivityIntent});
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



}
