/*
 * Trampoline activity opened from the firmware-update notification. When it is the only activity
 * in its task, it launches the main screen twice, and the second copy carries this intent's
 * extras. It always finishes itself at once.
 */
package tw.com.quaravio.smartdiaper.bt.firmware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tw.com.quaravio.smartdiaper.ui.main.MainActivity;

public class DFUNotificationActivity extends Activity {
    final String tag = "DFUNotificationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When other activities already sit below it in the task, nothing is launched, and
        // finishing simply returns to them.
        if (isTaskRoot()) {
            final Intent parentIntent = new Intent(this, MainActivity.class);
            final Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(this.getIntent().getExtras());
            startActivities(new Intent[] { parentIntent, intent });
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
