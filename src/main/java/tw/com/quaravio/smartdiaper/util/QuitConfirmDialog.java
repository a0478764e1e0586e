/*
 * A confirmation dialog that needs two back presses to quit. The first press shows a hint toast,
 * and any later press broadcasts UIQuitAppNotification to the app.
 */
package tw.com.quaravio.smartdiaper.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;

public class QuitConfirmDialog extends SweetAlertDialog {
    /**
     * The counter is static, so every instance shares it and this class never resets it. After one
     * press on any dialog, the next press on any dialog quits.
     */
    static int backPressCount = 0;

    public QuitConfirmDialog(Context context, int alertType) {
        super(context, alertType);
    }

    @Override
    public void onBackPressed() {
        if (backPressCount < 1) {
            Toast.makeText(getContext(), "Press back again to quit the app.", Toast.LENGTH_SHORT).show();
            backPressCount++;

        } else if (backPressCount >= 1) {
            Intent intent = new Intent("" + NotificationType.UIQuitAppNotification);
            DiaperApplication.getInstance().sendBroadcast(intent);
        }

    }
}
