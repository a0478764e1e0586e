/*
 * A broadcast receiver and helpers that turn sensor alarm intents into alerts for the user.
 * onReceive holds a partial wake lock, reads the lower-case type extra and dispatches reconnect,
 * disconnect or wetdiaper to one of three show methods. Each show method returns early when the
 * app is installed and the sensor is not connected. If the app is in the foreground it sends a
 * DisplayAlertNotification broadcast for the app to handle. Otherwise it posts a high-priority
 * notification whose sound and vibration follow a user setting and whose tap opens MainActivity
 * with TYPE, UUID and NAME extras. A disconnect also cancels the matching scheduled alarm.
 */
package tw.com.quaravio.smartdiaper.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.PowerManager;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import android.util.Log;

import com.lorravan.smartdiaper.R;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralManager;
import tw.com.quaravio.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.util.Utils;

public class NotificationsManager extends BroadcastReceiver {

    /**
     * Public and static, so it can be called without a receiver instance; the wetdiaper branch of
     * onReceive is one caller.
     */
    public static void showWetDiaperNotification(Context context, String deviceName, String deviceUUID) {
        // The connection check runs only when isAppInstalled is true, and it lower-cases the UUID
        // first, so deviceUUID must then be non-null.
        if (DiaperApplication.isAppInstalled() &&
                !Utils.checkDeviceConnected(context, deviceUUID.toLowerCase())) {
            // Sensor is not connected; don't notify
            return;
        }

          /* If the app is in the foreground, don't post a notification. Ask the app
          to display the alert itself instead. */
        if (DiaperApplication.getInstance().activityTracker.isAppInForeground()) {
            // TYPE is "DIAPER_ALERT" here and "RECONNECT" or "DISCONNECT" in the other two show
            // methods, matching the extras on the tap intent further down.
            Intent intent = new Intent("" + NotificationType.DisplayAlertNotification);
            intent.putExtra("NAME", deviceName);
            intent.putExtra("UUID", deviceUUID);
            intent.putExtra("TYPE", "DIAPER_ALERT");
            context.sendBroadcast(intent);
            return;
        }

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notifcation_wet);
        Uri soundUri;
        long[] vibratePattern;

        // With the setting on, the alert uses an aggressive chime and a long pulsed pattern. With
        // it off, it plays a one-second silent sound and an empty pattern, so it does not vibrate.
        if (true == SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.WetDiaperSoundAndVibrate)) {
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_chime_aggressive);
            long[] slowVibe = {1000L, 1000L, 1000L};
            // A vibrate pattern lists millisecond durations, starting with a wait and then
            // alternating on and off. Here that is a 0 ms wait, 200 on, 200 off, and so on.
            vibratePattern = new long[]{0L, 200, 200, 200, 200, 200, 500, 500, 200, 500, 200, 500, 500, 200, 200, 200,
                    200, 200, 1000};
        } else {
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.silence_1sec);
            vibratePattern = new long[0];
        }

        // setAutoCancel removes the notification when it is tapped. Title and text come from
        // localized strings, with deviceName filling the text's format placeholder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_action_happy_face)
                .setLargeIcon(icon)   //wet face icon
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setSound(soundUri)
                .setVibrate(vibratePattern)
                .setContentTitle(DiaperApplication.getInstance().getString(R.string.loc_app_name) + " " + DiaperApplication.getInstance().getString(R.string.wet_diaper_title))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(String.format(DiaperApplication.getInstance().getString(R.string.uh_oh_looks_like_has_wet_their_diaper), deviceName));

        Intent intent1 = new Intent(context, MainActivity.class);
        intent1.putExtra("TYPE", "DIAPER_ALERT");
        intent1.putExtra("UUID", deviceUUID);
        intent1.putExtra("NAME", deviceName);
        // TaskStackBuilder puts MainActivity's declared parent activities beneath it, so Back from
        // the opened screen follows the app hierarchy.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent1);
        // Only wet-diaper alerts use request code 1111 and notification id 1111. A new alert
        // therefore replaces the previous one in the tray, and FLAG_UPDATE_CURRENT swaps in the
        // new extras.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                1111, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1111, builder.build());
    }

    /**
     * True when a broadcast PendingIntent for this receiver with request code mid still exists;
     * FLAG_NO_CREATE makes the lookup return null instead of creating one. Extras are not part of
     * the match, so only mid tells alarms apart.
     */
    public static boolean isAlarmScheduled(Context cxt, int mid) {
        return PendingIntent.getBroadcast(cxt, mid,
                new Intent(cxt, NotificationsManager.class),
                PendingIntent.FLAG_NO_CREATE) != null;
    }

    private void showReconnectNotification(Context context, String deviceName, String deviceUUID) {
        if (DiaperApplication.isAppInstalled() &&
                !Utils.checkDeviceConnected(context, deviceUUID.toLowerCase())) {
            // Sensor is not connected; don't notify
            return;
        }

          /* If the app is in the foreground, don't post a notification. Ask the app
          to display the alert itself instead. */
        if (DiaperApplication.getInstance().activityTracker.isAppInForeground()) {
            Intent intent = new Intent("" + NotificationType.DisplayAlertNotification);
            intent.putExtra("NAME", deviceName);
            intent.putExtra("UUID", deviceUUID);
            intent.putExtra("TYPE", "RECONNECT");
            context.sendBroadcast(intent);
            return;
        }

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notifcation_disconnect);
        Uri soundUri;
        long[] vibe;

        if (true == SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.LostConnectionSoundAndVibrate)) {
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sad_ping_aggressive);
            // {0, 1000, 0, 1000} vibrates one second, pauses for zero, then vibrates one more
            // second, giving about two seconds of steady vibration.
            vibe = new long[]{0L, 1000L, 0L, 1000L};
        } else {
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.silence_1sec);
            vibe = new long[0];
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_action_happy_face)
                .setLargeIcon(icon)   //icon
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setSound(soundUri)
                .setVibrate(vibe)
                .setContentTitle(DiaperApplication.getInstance().getString(R.string.loc_app_name) + " " + DiaperApplication.getInstance().getString(R.string.connected))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(String.format(DiaperApplication.getInstance().getString(R.string.reconnected_to_sensor), deviceName));

        Intent intent1 = new Intent(context, MainActivity.class);
        intent1.putExtra("TYPE", "RECONNECT");
        intent1.putExtra("UUID", deviceUUID);
        intent1.putExtra("NAME", deviceName);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent1);
        // Reconnect and disconnect share request code 0 and notification id 1110. Either one
        // replaces the other in the tray, and the tap intent carries the latest TYPE, UUID and
        // NAME.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1110, builder.build());

    }

    private void showDisconnectNotification(Context context, String deviceName, String deviceUUID) {
        if (DiaperApplication.isAppInstalled() &&
                !Utils.checkDeviceConnected(context, deviceUUID.toLowerCase())) {
            // Sensor is not connected; don't notify
            return;
        }
          /* If the app is in the foreground, don't post a notification. Ask the app
          to display the alert itself instead. */
        if (DiaperApplication.getInstance().activityTracker.isAppInForeground()) {

            Intent intent = new Intent("" + NotificationType.DisplayAlertNotification);
            intent.putExtra("NAME", deviceName);
            intent.putExtra("UUID", deviceUUID);
            intent.putExtra("TYPE", "DISCONNECT");
            context.sendBroadcast(intent);
            return;
        }

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notifcation_disconnect);
        Uri soundUri;
        long[] vibe;

        if (true == SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.LostConnectionSoundAndVibrate)) {
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sad_ping_psycho);
            long[] slowVibe = {1000L, 1000L, 1000L};
            // Three 200 ms pulses separated by 200 ms gaps, then a final 500 ms pulse.
            vibe = new long[]{0L, 200, 200, 200, 200, 200, 200, 500}; // very short pulse
        } else {
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.silence_1sec);
            vibe = new long[0];
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_action_happy_face)
                .setLargeIcon(icon)        //disconnect guy icon
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setSound(soundUri)
                .setVibrate(vibe)
                .setContentTitle(DiaperApplication.getInstance().getString(R.string.loc_app_name) + " " + DiaperApplication.getInstance().getString(R.string.disconnected))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(String.format(DiaperApplication.getInstance().getString(R.string.disconnected_from_sensor), deviceName));

        Intent intent1 = new Intent(context, MainActivity.class);
        intent1.putExtra("TYPE", "DISCONNECT");
        intent1.putExtra("UUID", deviceUUID);
        intent1.putExtra("NAME", deviceName);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent1);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1110, builder.build());

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A partial wake lock keeps the CPU running while the alert is built, and it is released
        // at the end of the method.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tag");
        wl.acquire();

        // Only the lower-case type extra selects a branch. An intent without it, or with any other
        // value, only takes and releases the wake lock.
        if (intent.getStringExtra("type") != null) {
            Log.d("NotificationsManager", "onReceive: getStringExtra type " + intent.getStringExtra("type"));

            if ("reconnect".equals(intent.getStringExtra("type"))) {
                    String deviceName = "UNKNOWN";
                    String deviceUUID = "UNKNOWN";
                    // deviceName and UUID are read together only when deviceName is present;
                    // otherwise both stay "UNKNOWN", even if a UUID was sent.
                    if (intent.getStringExtra("deviceName") != null) {
                        deviceName = intent.getStringExtra("deviceName");
                        deviceUUID = intent.getStringExtra("UUID");
                    }
                    showReconnectNotification(context, deviceName, deviceUUID);
            }
            if ("disconnect".equals(intent.getStringExtra("type"))) {
                String deviceName = "UNKNOWN";
                String deviceUUID = "UNKNOWN";
                if (intent.getStringExtra("deviceName") != null) {
                    deviceName = intent.getStringExtra("deviceName");
                    deviceUUID = intent.getStringExtra("UUID");
                }
                showDisconnectNotification(context, deviceName, deviceUUID);

                // computeAlarmId builds the request code from deviceUUID and DisconnectAlarm's
                // code 5. It must equal the code used when the alarm was set, or no alarm is
                // found.
                int mid = PeripheralManager.computeAlarmId(deviceUUID, AlarmType.DisconnectAlarm.getCode());
                Intent destructIntent = new Intent(DiaperApplication.getInstance(), NotificationsManager.class);
                // FLAG_NO_CREATE returns null when no such alarm is pending, and then nothing is
                // cancelled.
                PendingIntent dPendingIntent = PendingIntent.getBroadcast(DiaperApplication.getInstance(), mid,
                        destructIntent, PendingIntent.FLAG_NO_CREATE);
                Log.e("NotificationsManager", "onReceive: canceling alarm with mid  " + mid);
                AlarmManager dAlarmManager = (AlarmManager) DiaperApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
                if (dPendingIntent != null) {
                    Log.e("NotificationsManager", "onReceive: canceling alarm...");
                    // Both calls are needed. AlarmManager.cancel removes the scheduled alarm, and
                    // PendingIntent.cancel removes the token, so isAlarmScheduled reports false
                    // afterwards, as the next log line checks.
                    dAlarmManager.cancel(dPendingIntent);
                    dPendingIntent.cancel();
                    Log.e("NotificationsManager", "onReceive: x = " + isAlarmScheduled(DiaperApplication.getInstance(), mid));
                }
            } else if ("wetdiaper".equals(intent.getStringExtra("type"))) {
                // This branch reads NAME and UUID, not deviceName, and passes the application
                // context rather than the receiver's.
                String deviceName = intent.getStringExtra("NAME");
                String deviceUUID = intent.getStringExtra("UUID");

                showWetDiaperNotification(DiaperApplication.getInstance(), deviceName, deviceUUID);
            }
        }

        wl.release();
    }

}
