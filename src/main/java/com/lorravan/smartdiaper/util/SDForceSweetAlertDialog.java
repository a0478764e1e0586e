/*
 * Makes Back a two-press quit: the first press shows a toast, and any later press broadcasts
 * UIQuitAppNotification inside the app package.
 */
package com.lorravan.smartdiaper.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.event.InAppMessageID;

public class SDForceSweetAlertDialog extends AlertDialog
{
    /**
     * Static and only increased, so the count is shared by every instance; once it reaches 1, Back
     * on any instance sends the quit broadcast.
     */
    static int quitValue = 0;
    public SDForceSweetAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onBackPressed() {
        if(quitValue < 1){
            Toast.makeText(getContext(), "Press back again to quit the app.", Toast.LENGTH_SHORT).show();
            quitValue ++;
        }else if(quitValue >= 1){
            Intent notificationsIntent = new Intent(String.valueOf(InAppMessageID.UIQuitAppNotification));
            notificationsIntent.setPackage(DiaperApplication.getInstance().getPackageName());
            DiaperApplication.getInstance().sendBroadcast(notificationsIntent);
        }
    }
}
