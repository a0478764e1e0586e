/*
 * Turns wet-diaper, reconnect and disconnect events into user alerts, and is also the broadcast
 * receiver that alarms aimed at this class reach. onReceive reads a "type" extra and holds a
 * partial wake lock while it dispatches to one of three senders. For a disconnect it also cancels
 * the matching alarm PendingIntent. Each sender returns early unless Utils reports the device as
 * connected. It then either broadcasts an in-app DisplayAlertNotification when the app is in the
 * foreground, or posts a system notification whose tap opens MainActivity with the same NAME, UUID
 * and TYPE extras; sound and vibration follow SettingsManager flags.
 */
package com.lorravan.smartdiaper.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.ui.main.MainActivity;

public class NotificationsManager extends BroadcastReceiver
{
	public static final String TAG = "NotificationsManager";
	/**
	 * Reconnect and disconnect alerts share this ID, so a newer one replaces the older in the
	 * status bar; wet alerts use their own ID, which also serves as their PendingIntent request
	 * code.
	 */
	private final static int DEF_NOTIFICATION_CONNECT_CHANGE 	= 1110;
	private final static int DEF_NOTIFICATION_SOILED 			= 1111;

	/**
	 * address is the device address and must not be null, since it is lower-cased before the
	 * check. Nothing is shown unless that device still counts as connected.
	 */
	public static void SendDiaperSoiledNotification(Context mCtx, String name, String address)
	{
		if(false == Utils.checkDeviceConnected(mCtx, address.toLowerCase())){
			return;
		}

		/* fire the event in app */
		if(true == DiaperApplication.getInstance().appLifeCycleMgr.isAppInForeground())
		{
			// The in-app broadcast carries the same three extras as the notification's tap intent,
			// so the foreground UI and MainActivity read one format; setPackage limits delivery to
			// this app's package.
			Intent notificationsIntent = new Intent(String.valueOf(InAppMessageID.DisplayAlertNotification));
			notificationsIntent.putExtra("NAME", name);
			notificationsIntent.putExtra("UUID", address);
			notificationsIntent.putExtra("TYPE", "DIAPER_ALERT");
			notificationsIntent.setPackage(mCtx.getPackageName());
			mCtx.sendBroadcast(notificationsIntent);
		}
		else
		{
			NotificationCompat.Builder mBuilder;
			String titleMsg;
			String notificationMsg;
			Bitmap bitmap;
			Uri notificationSound;
			long[] vibrate;

			/* fetch sound and vibrate information from settings */
			bitmap = BitmapFactory.decodeResource( mCtx.getResources(), R.drawable.notifcation_wet );
			// When the setting is off, the silence resource and an empty pattern are supplied in
			// place of the alert sound and pattern.
			if(true == SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.WetDiaperSoundAndVibrate))
			{
				notificationSound = Uri.parse("android.resource://" + mCtx.getPackageName() + "/" + R.raw.wetdiper);
				// Android reads a pattern as a start delay, then alternating vibrate and pause
				// lengths in ms: odd positions vibrate and even ones pause, so the 19 entries
				// start at once and the final 1000 at position 18 is a trailing pause.
				vibrate = new long[]{
						0, 200, 200, 200, 200, 200,
						500, 500,
						200,
						500, 200,
						500, 500,
						200, 200, 200, 200, 200,
						1000
				};
			}
			else
			{
				notificationSound = Uri.parse("android.resource://" + mCtx.getPackageName() + "/" + R.raw.silence);
				vibrate = new long[]{};
			}

			titleMsg = DiaperApplication.getInstance().getString(R.string.android_status_bar_notification_title) + " " +
					DiaperApplication.getInstance().getString(R.string.title_diaper_alert);
			// The resource is a format string into which the name is substituted.
			notificationMsg = String.format(DiaperApplication.getInstance().getString(R.string.msg_looks_like_has_wet_diaper), name);

			// setAutoCancel removes the notification once tapped; PRIORITY_HIGH asks for heads-up
			// display on versions that use per-notification priority.
			mBuilder = new NotificationCompat.Builder(mCtx)
					.setSmallIcon(R.drawable.ic_action_happy_face)
					.setLargeIcon(bitmap)
					.setColor(mCtx.getResources().getColor(R.color.colorPrimary))
					.setSound(notificationSound)
					.setVibrate(vibrate)
					.setContentTitle(titleMsg)
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setContentText(notificationMsg);

			Intent resultIntent = new Intent(mCtx, MainActivity.class);
			resultIntent.putExtra("TYPE", "DIAPER_ALERT");
			resultIntent.putExtra("UUID", address);
			resultIntent.putExtra("NAME", name);

			// TaskStackBuilder places MainActivity's declared parent activities beneath it, so
			// Back from the opened screen walks that parent chain.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(mCtx);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);

			int flags;
			// From Android 12 (S) a PendingIntent must state its mutability or creation fails;
			// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take these newest
			// extras.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
			} else {
				flags = PendingIntent.FLAG_UPDATE_CURRENT;
			}

			// This request code keeps the wet-alert tap intent apart from the connection alerts,
			// which use request code 0.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(DEF_NOTIFICATION_SOILED,  flags);
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
			// Reusing one ID means a new wet alert replaces the shown one instead of stacking.
			mNotificationManager.notify(DEF_NOTIFICATION_SOILED, mBuilder.build());
		}
	}

	/**
	 * Same flow as SendDiaperSoiledNotification for a RECONNECT event, gated by
	 * LostConnectionSoundAndVibrate; address must be non-null because it is lower-cased before the
	 * connection check.
	 */
	private void SendReconnectNotification(Context mCtx, String deviceName, String address)
	{
		if(false == Utils.checkDeviceConnected(mCtx, address.toLowerCase())){
			return;
		}

		/* fire the event in app */
		if(true == DiaperApplication.getInstance().appLifeCycleMgr.isAppInForeground())
		{
			Intent notificationsIntent = new Intent(String.valueOf(InAppMessageID.DisplayAlertNotification));
			notificationsIntent.putExtra("NAME", deviceName);
			notificationsIntent.putExtra("UUID", address);
			notificationsIntent.putExtra("TYPE", "RECONNECT");
			notificationsIntent.setPackage(mCtx.getPackageName());
			mCtx.sendBroadcast(notificationsIntent);
		}
		else
		{
			NotificationCompat.Builder mBuilder;
			String titleMsg;
			String notificationMsg;
			Bitmap bitmap;
			Uri notificationSound;
			long[] vibrate;

			/* fetch sound and vibrate information from settings */
			bitmap = BitmapFactory.decodeResource( mCtx.getResources(), R.drawable.notifcation_disconnect );
			if(true == SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.LostConnectionSoundAndVibrate))
			{
				notificationSound = Uri.parse("android.resource://" + mCtx.getPackageName() + "/" + R.raw.connection);
				// No delay, vibrate 1000 ms, no pause, vibrate 1000 ms: about two seconds of
				// vibration in all.
				vibrate = new long[]{ 0, 1000, 0, 1000};
			}
			else
			{
				notificationSound = Uri.parse("android.resource://" + mCtx.getPackageName() + "/" + R.raw.silence);
				vibrate = new long[]{};
			}

			titleMsg = DiaperApplication.getInstance().getString(R.string.android_status_bar_notification_title) + " " +
					DiaperApplication.getInstance().getString(R.string.connected);
			notificationMsg = String.format(DiaperApplication.getInstance().getString(R.string.reconnected_to_sensor), deviceName);

			mBuilder = new NotificationCompat.Builder(mCtx)
					.setSmallIcon(R.drawable.ic_action_happy_face)
					.setLargeIcon(bitmap)
					.setColor(mCtx.getResources().getColor(R.color.colorPrimary))
					.setSound(notificationSound)
					.setVibrate(vibrate)
					.setContentTitle(titleMsg)
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setContentText(notificationMsg);

			Intent resultIntent = new Intent(mCtx, MainActivity.class);
			resultIntent.putExtra("TYPE", "RECONNECT");
			resultIntent.putExtra("UUID", address);
			resultIntent.putExtra("NAME", deviceName);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(mCtx);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);

			int flags;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
			} else {
				flags = PendingIntent.FLAG_UPDATE_CURRENT;
			}

			// The disconnect path also uses request code 0 with MainActivity as the last intent,
			// so both share one PendingIntent and FLAG_UPDATE_CURRENT gives it the extras of
			// whichever alert was built last.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, flags);

			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
			// Sharing the ID with disconnect alerts lets a reconnect notice replace a shown
			// disconnect notice, and the reverse.
			mNotificationManager.notify(DEF_NOTIFICATION_CONNECT_CHANGE, mBuilder.build());
		}
	}

	/**
	 * Same flow for a DISCONNECT event, also returning early unless the device still counts as
	 * connected.
	 */
	private void SendDisconnectNotification(Context mCtx, String deviceName, String address)
	{
		if(false == Utils.checkDeviceConnected(mCtx, address.toLowerCase())){
			return;
		}

		/* fire the event in app */
		if(true == DiaperApplication.getInstance().appLifeCycleMgr.isAppInForeground())
		{
			Intent notificationsIntent = new Intent(String.valueOf(InAppMessageID.DisplayAlertNotification));
			notificationsIntent.putExtra("NAME", deviceName);
			notificationsIntent.putExtra("UUID", address);
			notificationsIntent.putExtra("TYPE", "DISCONNECT");
			notificationsIntent.setPackage(mCtx.getPackageName());
			mCtx.sendBroadcast(notificationsIntent);
		}
		else
		{
			NotificationCompat.Builder mBuilder;
			String titleMsg;
			String notificationMsg;
			Bitmap bitmap;
			Uri notificationSound;
			long[] vibrate;

			/* fetch sound and vibrate information from settings */
			bitmap = BitmapFactory.decodeResource( mCtx.getResources(), R.drawable.notifcation_disconnect );
			if(true == SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.LostConnectionSoundAndVibrate))
			{
				notificationSound = Uri.parse("android.resource://" + mCtx.getPackageName() + "/" + R.raw.disconnection);
				// Starts at once with three 200 ms vibrations, each followed by a 200 ms pause,
				// then ends with a 500 ms vibration.
				vibrate = new long[]{ 0, 200, 200, 200, 200, 200, 200, 500};
			}
			else
			{
				notificationSound = Uri.parse("android.resource://" + mCtx.getPackageName() + "/" + R.raw.silence);
				vibrate = new long[]{};
			}

			// The title suffix here is a literal word, whereas the other two alerts take both
			// title parts from string resources.
			titleMsg = DiaperApplication.getInstance().getString(R.string.android_status_bar_notification_title) + " disconnected";
			notificationMsg = String.format(DiaperApplication.getInstance().getString(R.string.disconnected_from_sensor), deviceName);

			mBuilder = new NotificationCompat.Builder(mCtx)
					.setSmallIcon(R.drawable.ic_action_happy_face)
					.setLargeIcon(bitmap)
					.setColor(mCtx.getResources().getColor(R.color.colorPrimary))
					.setSound(notificationSound)
					.setVibrate(vibrate)
					.setContentTitle(titleMsg)
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setContentText(notificationMsg);

			Intent resultIntent = new Intent(mCtx, MainActivity.class);
			resultIntent.putExtra("TYPE", "DISCONNECT");
			resultIntent.putExtra("UUID", address);
			resultIntent.putExtra("NAME", deviceName);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(mCtx);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);

			int flags;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
			} else {
				flags = PendingIntent.FLAG_UPDATE_CURRENT;
			}
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, flags);

			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(DEF_NOTIFICATION_CONNECT_CHANGE, mBuilder.build());
		}
	}

    @Override
    public void onReceive(Context context, Intent intent)
	{
		// A partial wake lock keeps the CPU running until dispatch finishes; both return paths
		// release it.
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tag");
		wl.acquire();

		// Intents without a "type" extra are ignored.
		if(intent.getStringExtra("type") == null) 
		{
			wl.release();
			return;
		}
        Log.d(TAG, "onReceive: getStringExtra type " + intent.getStringExtra("type"));
		if("reconnect".equals(intent.getStringExtra("type")))
        {
            // With no deviceName extra both values stay "UNKNOWN", and that string is what reaches
            // the sender's connection check; UUID is read only when deviceName is present.
            String deviceName = "UNKNOWN";
            String address = "UNKNOWN";
            if(intent.getStringExtra("deviceName") != null)
            {
                deviceName = intent.getStringExtra("deviceName");
                address = intent.getStringExtra("UUID");
            }
            SendReconnectNotification(context, deviceName, address);
        }

        // A separate if rather than else-if, so after the reconnect branch the chain still tests
        // "disconnect" and "wetdiaper"; the type strings differ, so at most one branch acts.
        if("disconnect".equals(intent.getStringExtra("type")))
        {
			String deviceName = "UNKNOWN";
			String address = "UNKNOWN";
			if(intent.getStringExtra("deviceName") != null)
			{
				deviceName = intent.getStringExtra("deviceName");
				address = intent.getStringExtra("UUID");
			}
			SendDisconnectNotification(context, deviceName, address);

            // The request code comes from the address and the disconnect alarm type; an intent to
            // this receiver with that code is what the lookup below matches.
            int BTCallbackalarmID = PeripheralManager.getNotificationMIDfromBTAddress(address, AlarmType.DisconnectAlarm.getValue());
			PendingIntent pintent;
			Intent alarmIntent = new Intent(DiaperApplication.getInstance(), NotificationsManager.class);
			// FLAG_NO_CREATE only looks up an existing PendingIntent and returns null if none
			// matches, so nothing is created just to cancel it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pintent = PendingIntent.getBroadcast(DiaperApplication.getInstance(), BTCallbackalarmID, alarmIntent, PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_MUTABLE);
			} else {
				pintent = PendingIntent.getBroadcast(DiaperApplication.getInstance(), BTCallbackalarmID, alarmIntent, PendingIntent.FLAG_NO_CREATE);
			}
			Log.e(TAG, "onReceive: canceling alarm with mid  " + BTCallbackalarmID);
			AlarmManager alarmManager = (AlarmManager) DiaperApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
			// AlarmManager.cancel stops future firings, and pintent.cancel() invalidates the
			// PendingIntent so checkIfAlarmExists no longer finds this request code.
			if (pintent != null)
			{
				Log.e(TAG, "onReceive: canceling alarm...");
				alarmManager.cancel(pintent);
				pintent.cancel();
			}
        }
		else if("wetdiaper".equals(intent.getStringExtra("type")))
		{
			String name = intent.getStringExtra("NAME");
			String address = intent.getStringExtra("UUID");
			// The application context is used here, and the extras are read from NAME and UUID
			// rather than the deviceName key of the other branches.
			SendDiaperSoiledNotification(DiaperApplication.getInstance(), name, address);
		}

		wl.release();
    }

	/**
	 * Uses the same class-only intent as the disconnect cancel path; PendingIntent matching
	 * ignores extras, so only MID separates alarms, and FLAG_NO_CREATE yields null when none
	 * exists, making the result true only while such a PendingIntent is live.
	 */
	public static boolean checkIfAlarmExists(Context ctx, int MID)
	{
		PendingIntent pintent;

		/* see if this alarm already exists */
		Intent myIntent = new Intent(ctx, NotificationsManager.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pintent = PendingIntent.getBroadcast(ctx, MID, myIntent, PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_MUTABLE);
		} else {
			pintent = PendingIntent.getBroadcast(ctx, MID, myIntent, PendingIntent.FLAG_NO_CREATE);
		}

		return (null != pintent);
	}
}
