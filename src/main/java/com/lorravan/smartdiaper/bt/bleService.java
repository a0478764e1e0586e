/*
 * Runs as a sticky foreground service that owns the app's Bluetooth side. On its first start it
 * registers one broadcast receiver for in-app messages and a DFU progress listener, requests a
 * location fix, starts periodic scanning and posts an ongoing notification. The receiver
 * dispatches on the intent action. Two global actions fan out to every peripheral; the others need
 * a "UUID" extra and look up the matching PeripheralManager in the shared PeripheralsManager
 * registry before changing its state, persisting it, or scheduling and cancelling wet-diaper
 * reminder alarms. DFU callbacks move each peripheral's dfuStatus and connection state as an
 * update starts, finishes, fails or is aborted, and onDestroy releases what onStartCommand set up.
 */
package com.lorravan.smartdiaper.bt;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import android.util.Log;

import com.lorravan.smartdiaper.R;

import java.util.Date;
import java.util.Random;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.bt.firmware.FirmwareUpdateStatus;
import com.lorravan.smartdiaper.data.local.model.SensorConnectionState;
import com.lorravan.smartdiaper.data.local.model.LocationManager;
import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.lorravan.smartdiaper.data.local.model.RxBleClientSingleton;
import com.lorravan.smartdiaper.data.local.model.PeripheralsDataStorageManager;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.util.AlarmType;
import com.lorravan.smartdiaper.util.Utils;
import com.lorravan.smartdiaper.util.EventsManager;
import com.lorravan.smartdiaper.util.NotificationsManager;
import com.lorravan.smartdiaper.util.SettingsManager;

public class bleService extends Service {
    /**
     * Notification id given to startForeground, so the ongoing status notification keeps this id
     * while the service stays in the foreground.
     */
    public final int foregroundId=100;
    /**
     * Returned by every onBind call, so in-process clients reach this same instance through
     * LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();
    private final Random random = new Random();
    /**
     * Guards the one-time setup in onStartCommand, because Android calls onStartCommand again for
     * every startService request while this instance is alive.
     */
    Boolean started=false;
    String tag="bleService";
    /**
     * Assigned only inside the one-time setup of onStartCommand, so it stays null until the
     * service has been started at least once.
     */
    public BluetoothLeUart bleManager;
    /**
     * Static so that callers without a service instance can use it. It rebuilds a PendingIntent
     * that matches the one setWetDiaperAlarm scheduled. AlarmManager matches alarms by request
     * code and intent identity (component, action, data), not by extras, so the same
     * NotificationsManager target and the same mid are enough. If the UUID is not in the registry,
     * it logs and cancels nothing.
     */
    public static void cancelWetDiaperAlarm(String peripheralUUID, int code){
        PeripheralManager peripheral = PeripheralsManager.getInstance().getItem(peripheralUUID);
        if (peripheral == null){
            Log.e("bleService","cancelWetDiaperAlarm: Cannot find matching peripheral, aborting notification!");
            return;
        }
        Intent intent = new Intent(DiaperApplication.getInstance(), NotificationsManager.class);
        // The request code comes from the peripheral's Bluetooth name plus the alarm code, so each
        // reminder slot of each peripheral gets its own alarm.
        int mid =peripheral.getNotificationMIDfromBTName(peripheral.bluetoothName,code);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(DiaperApplication.getInstance(), mid, intent, 0);
        AlarmManager alarmManager = (AlarmManager) DiaperApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    // Wet diaper alarms only.
    private void setWetDiaperAlarm(final String peripheralUUID, int delays, int code){

        // Schedules a one-shot wake-up broadcast to NotificationsManager, delays seconds from now.
        // The extras carry the type tag, the stored name, the MAC address and the alarm code for
        // the receiving side. The peripheral must already be in the registry; otherwise nothing is
        // scheduled.
        PeripheralManager peripheral = PeripheralsManager.getInstance().getItem(peripheralUUID);
        if (peripheral == null){
            Log.e("bleService","sendDisconnectNotification: Cannot find matching peripheral, aborting notification!");
            return;
        }
        Intent intent = new Intent(this, NotificationsManager.class);
        intent.putExtra("type","wetdiaper");
        intent.putExtra("NAME", peripheral.storedName);
        intent.putExtra("UUID", peripheral.macAddress);
        intent.putExtra("ALARM_ID", code);
        int mid =peripheral.getNotificationMIDfromBTName(peripheral.bluetoothName,code);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same mid,
        // and set() with an equal PendingIntent replaces the earlier alarm. A later RESET
        // therefore moves the reminders instead of adding more.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, mid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.e("bleService","### setWetDiaperAlarm: mid = "+mid);
        // delays is in seconds. For example, a 30-minute reminder interval arrives as 1800 and
        // becomes now + 1,800,000 ms.
        long triggerTimeMs = System.currentTimeMillis() + delays*1000;         //value in milliseconds
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. Since API 19, set() is inexact, so
        // the system may deliver the alarm somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimeMs, pendingIntent);

    }

    // Handles received data from peripherals
    protected final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Order matters here. The two global actions are checked first because they carry no
            // UUID. Every later action returns early when the UUID extra is missing.
            Log.e(tag, "onReceive: intent " + intent.getAction());
            // Only a change to the SensorDataRate setting makes every known peripheral resend its
            // data-frequency request over UART. Other setting IDs are ignored here.
            if (String.valueOf(InAppMessageID.SettingChangedNotification).equals(intent.getAction())){
                Log.d(tag, "onReceive: SettingChangedNotification "+ intent.getStringExtra("ID"));
                if (SettingsManager.Settings.SensorDataRate.toString().equals(intent.getStringExtra("ID"))){
                    for (PeripheralManager periph : PeripheralsManager.getInstance().get()){
                        periph.sendDataFrequencyUARTRequest();
                    }
                }
                return;
            }
            // Lets each peripheral's comfort-level manager react to the new location; nothing else
            // happens for this action.
            if (String.valueOf(InAppMessageID.LocationUpdatedNotification).equals(intent.getAction())){
                for (PeripheralManager periph : PeripheralsManager.getInstance().get()){
                    periph.diaperComfortLevelManager.locationInfoUpdated();
                }
                return;
            }

            // For these messages the "UUID" extra holds the peripheral's MAC address, which is
            // also the key the registry lookups use.
            String uuid = intent.getStringExtra("UUID");
            if (uuid == null) {
                Log.e(tag, "onReceive: Unable to process intent received with null UUID. Did you add UUID to the Intent?");
                return;
            }


            // Connect request. "NAME" is the advertised Bluetooth name. Every "OTA" in it is
            // removed so that a sensor advertising in update mode maps to the same peripheral,
            // e.g. "ABCOTA" becomes "ABC". If NAME is missing, the request is dropped.
            if (String.valueOf(InAppMessageID.BLEConnectToPeripheralNotification).equals(intent.getAction())){
                // get MAC address from intent
                String mac = intent.getStringExtra("UUID");
                String btName = intent.getStringExtra("NAME");
                boolean isNewBoolean = intent.getBooleanExtra("NEW",false);
                Log.i(tag,"Found device : "+ mac);
                if (btName!=null) {
                    String strippedBtName = btName.replace("OTA", "");
                    // Look up peripheral
                    PeripheralManager peripheral = PeripheralsManager.getInstance().getItemByBTName(strippedBtName);

                    // An unknown name creates a fresh PeripheralManager stamped with the current
                    // time as addedAt and ageSetTimeStamp. It enters the shared registry only
                    // through setByPeripheralManagerID further down.
                    if (peripheral==null) {
                        peripheral = new PeripheralManager(mac);
                        peripheral.addedAt = new Date();
                        Log.i(tag, "onReceive: Date changed to" + peripheral.addedAt);
                        peripheral.ageSetTimeStamp = new Date();
                    }
                    if (peripheral != null) { // always true
                        // A known name arriving from a different MAC (compared case-insensitively)
                        // first disconnects the old link, then rebinds the peripheral to the new
                        // address.
                        if (!peripheral.macAddress.toUpperCase().equals(mac.toUpperCase())) {
                            Log.i(tag, "onReceive: disconnecting " + uuid.toString() + " to make way for " + peripheral.macAddress + "to connect");
                            peripheral.Disconnect();
                        }
                        peripheral.macAddress = mac;
                        peripheral.bluetoothName= strippedBtName;
                        // The "UNKNOWN" placeholder is replaced by the stripped Bluetooth name
                        // only once, so a name the user has set is kept.
                        if (peripheral.storedName.equals("UNKNOWN")){
                            peripheral.storedName = strippedBtName;
                        }

                    } else {
                        Log.i(tag,  "onDeviceFound: no periphmanager found");
                    }
                if (true){ // always true: the device is always checked
                    // The connection and the registry update happen only when
                    // Utils.checkDeviceConnected accepts the lowercased MAC. Otherwise the
                    // peripheral, including a newly created one, is not stored.
                    if (Utils.checkDeviceConnected(DiaperApplication.getInstance().getAppContext(), mac.toLowerCase())){
                        peripheral.RxBleConnect();
                        PeripheralsManager.getInstance().setByPeripheralManagerID(peripheral);
                    }
                    Log.i(tag,"RxBleConnect-device(getBothAdultBabyApp): " + peripheral.macAddress);
                } else {
                    Log.i(tag,"RxBleConnect-device: " + peripheral.macAddress);
                    peripheral.RxBleConnect();
                    PeripheralsManager.getInstance().setByPeripheralManagerID(peripheral);
                }
                }

                return;
            }
            // look up uuid for all remaining intents except connect to peripheral
            PeripheralManager peripheral = PeripheralsManager.getInstance().getItem(uuid);
            // Every remaining action needs a peripheral that is already registered under this
            // UUID. Unknown UUIDs are logged and ignored.
            if (peripheral == null) {
                Log.e(tag, "onReceive: search for UUID " + uuid + "returned no result!");
                return;
            }


            // Profile update from the UI. AGE and THRESHOLD_WEIGHT default to 0 when absent.
            if (String.valueOf(InAppMessageID.PeripheralsDataChangeNotification).equals(intent.getAction())) {
                if (peripheral == null) {
                    Log.e(tag, "onReceive: aborting message processing, no periphaerl for uuid " + uuid);
                    return;
                }
                String name = intent.getStringExtra("NAME");
                int age = intent.getIntExtra("AGE", 0);
                String gender = intent.getStringExtra("GENDER");
                int threshold = intent.getIntExtra("THRESHOLD_WEIGHT", 0);
                // This comparison runs before the fields are overwritten below, so the statistical
                // training parameters are reset only when age or gender really changes.
                if (age != peripheral.ageInMonths || !gender.equals(peripheral.gender)){
                    peripheral.diaperComfortLevelManager.setStatTrainingParams(peripheral.macAddress,age,gender);
                }

                // A new age restarts the age clock: ageSetTimeStamp becomes now and
                // originalAgeInMonths takes the value the user entered.
                if (age != peripheral.ageInMonths){
                    peripheral.ageSetTimeStamp = new Date();
                    peripheral.originalAgeInMonths = age;
                }

                peripheral.storedName = name;
                peripheral.ageInMonths = age;
                peripheral.gender = gender;
                // Only a changed threshold is applied and logged as a user reset event. Resending
                // the same value leaves the event log untouched.
                if (threshold != peripheral.diaperComfortLevelManager.getThresholdWeight()) {
                    peripheral.diaperComfortLevelManager.setThresholdWeight(threshold);
                    // Mark event
                    EventsManager.addEvent(peripheral, EventsManager.EventType.USER_RESET_SETTINGS_LEVEL);
                }
                // The peripheral is persisted first, then listeners get a fresh sensor-value
                // notification that reflects the new settings.
                PeripheralsDataStorageManager.storePeripheralData(peripheral);
                peripheral.sendSensorValueNotification();

            } else if (String.valueOf(InAppMessageID.PeripheralRemoveNotification).equals(intent.getAction())) {
                // The disconnect notification and all three reminder alarms are cancelled before
                // the registry removal. cancelWetDiaperAlarm looks the peripheral up by UUID and
                // would do nothing once it is gone.
                Log.e(tag, "onReceive: removing peripheral with uuid " + uuid);
                peripheral.cancelDisconnectNotification();
                cancelWetDiaperAlarm(uuid, AlarmType.DiaperAlarmReminder1.getValue());
                cancelWetDiaperAlarm(uuid, AlarmType.DiaperAlarmReminder2.getValue());
                cancelWetDiaperAlarm(uuid, AlarmType.DiaperAlarmReminder3.getValue());
                PeripheralsManager.getInstance().remove(uuid);
            } else if (String.valueOf(InAppMessageID.PeripheralsResetThresholdNotification).equals(intent.getAction())) {
                if (peripheral == null) {
                    Log.e(tag, "onReceive: aborting message processing, no peripheral for uuid " + uuid);
                    return;
                }
                // Clears both the averaged temperature data and the learned thresholds, then
                // pushes the updated state to listeners.
                peripheral.diaperComfortLevelManager.resetAverageTemperatureData(); peripheral.diaperComfortLevelManager.resetThresholdValues();
                peripheral.sendSensorValueNotification();
            }
            else if (String.valueOf(InAppMessageID.AlertTooEarlyNotification).equals(intent.getAction())) {

                // Feedback that the alarm fired too early. false is passed here and true for too
                // late; the comfort-level manager adjusts its level thresholds accordingly.
                peripheral.diaperComfortLevelManager.modifyLevelSettingsThresholds(false);

                // Mark event
                EventsManager.addEvent(peripheral, EventsManager.EventType.ALARM_WAS_TOO_EARLY);
                // lastSoilageTime goes back to the epoch, the same value a diaper change sets.
                peripheral.lastSoilageTime = new Date(0);
                peripheral.sendSensorValueNotification();

            } else if (String.valueOf(InAppMessageID.AlertTooLateNotification).equals(intent.getAction())) {

                // Feedback that the alarm fired too late. Unlike the too-early case,
                // lastSoilageTime is left unchanged.
                peripheral.diaperComfortLevelManager.modifyLevelSettingsThresholds(true);

                EventsManager.addEvent(peripheral, EventsManager.EventType.ALARM_WAS_TOO_LATE);
                peripheral.sendSensorValueNotification();
            } else if (String.valueOf(InAppMessageID.DiaperChangeNotification).equals(intent.getAction())) {
                if (peripheral == null) {
                    Log.e(tag, "onReceive: aborting message processing, no peripheral for uuid " + uuid);
                    return;
                }

                // A diaper change logs an event, clears the learned data, moves lastSoilageTime to
                // the epoch, then updates both the registry and persistent storage before
                // notifying listeners.
                EventsManager.addDiaperChangedEvent(peripheral);
                peripheral.diaperComfortLevelManager.resetAverageTemperatureData();
                peripheral.diaperComfortLevelManager.resetThresholdValues();
                peripheral.lastSoilageTime = new Date(0);
                PeripheralsManager.getInstance().setByPeripheralManagerID(peripheral);
                PeripheralsDataStorageManager.storePeripheralData(peripheral);
                peripheral.sendSensorValueNotification();
            } else if (String.valueOf(InAppMessageID.UIAlarmTriggerUpdateNotification).equals(intent.getAction())) {
                String action = intent.getStringExtra("ACTION");
                // Only ACTION "RESET" does anything. TimeBetweenReminders is in minutes and is
                // turned into seconds. For example, 30 gives 1800, so the three reminders fire at
                // 1800, 3600 and 5400 seconds from now.
                if (action.equals("RESET")) {
                    int interval = SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.TimeBetweenReminders) * 60;
                    setWetDiaperAlarm(peripheral.macAddress,  interval * 1, AlarmType.DiaperAlarmReminder1.getValue());
                    setWetDiaperAlarm(peripheral.macAddress,  interval * 2, AlarmType.DiaperAlarmReminder2.getValue());
                    setWetDiaperAlarm(peripheral.macAddress,  interval * 3, AlarmType.DiaperAlarmReminder3.getValue());
                }
            } else if (String.valueOf(InAppMessageID.DisplayDebugStatsRequestNotification).equals(intent.getAction())) {
                // Answers a debug request by broadcasting the algorithm info string as "MSG",
                // tagged with the peripheral's MAC address so the requester can match the reply.
                String message = peripheral.diaperComfortLevelManager.getAlgoInfo();
                Intent messageIntent = new Intent(String.valueOf(InAppMessageID.DisplayDebugStatsResponseNotification));
                messageIntent.putExtra("MSG", message);
                messageIntent.putExtra("UUID", peripheral.macAddress);
                DiaperApplication.getInstance().sendBroadcast(messageIntent);
                return;
            }
        }
    };
    /**
     * Receives progress callbacks from the Nordic DFU library once registered in onStartCommand.
     * Each address is looked up in the registry, and unknown addresses are only logged.
     */
    private final DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {

        // Connect and disconnect phases of the update need no action here.
        @Override
        public void onDeviceConnecting(String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Log.d(tag, "onEnablingDfuMode: ");
        }

        @Override
        public void onProgressChanged(final String address, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.d(tag, "onProgressChanged: percent changed to: "+ percent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarting(final String address) {
            Log.d(tag, "onDfuProcessStarting: ");
            PeripheralManager peripheral = PeripheralsManager.getInstance().getItem(address);
            if (peripheral == null){
                Log.e(tag, "onDfuProcessStarting: no peripheral found with address "+ address);
                return;
            }
            // Updating marks the peripheral as being in firmware update until a completion, error
            // or abort callback resets it.
            peripheral.dfuStatus = FirmwareUpdateStatus.Updating;
        }

        @Override
        public void onDfuCompleted(final String address) {
            Log.d(tag, "onDfuCompleted");
            PeripheralManager peripheral = PeripheralsManager.getInstance().getItem(address);
            if (peripheral == null){
                Log.e(tag, "onDfuCompleted: no peripheral found with address "+ address);
                return;
            }
            // After a finished update the status goes back to NotStarted and the sensor is marked
            // Disconnected, so it is reconnected like any other lost sensor.
            peripheral.dfuStatus = FirmwareUpdateStatus.NotStarted;

            peripheral.setConnectionState(SensorConnectionState.Disconnected);
        }

        @Override
        public void onDfuAborted(final String address) {
            // The no-argument Handler posts to the calling thread's looper. After 200 ms it
            // cancels the DFU library's progress notification by DfuBaseService.NOTIFICATION_ID
            // and then resets the peripheral the same way a completed update does.
            final Handler dfuErrorDelayHandler = new Handler();
            dfuErrorDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(tag, "run: dfu aborted for " + address);
                    NotificationManager mNotificationManager = (NotificationManager) DiaperApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(DfuBaseService.NOTIFICATION_ID);
                    PeripheralManager peripheral = PeripheralsManager.getInstance().getItem(address);
                    if (peripheral == null) {
                        Log.e(tag, "onDfuAborted: no peripheral found with address " + address);
                    } else {
                        peripheral.dfuStatus = FirmwareUpdateStatus.NotStarted;
                        peripheral.setConnectionState(SensorConnectionState.Disconnected);
                    }
                }
            }, 200);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Any DFU error resets the peripheral's status and connection state just like
            // completion, whatever the error code or type.
            Log.d(tag, "onProgressChanged: ERROR: " + message);
            PeripheralManager peripheral = PeripheralsManager.getInstance().getItem(deviceAddress);
            if (peripheral == null){
                Log.e(tag, "onError: no peripheral found with address "+ deviceAddress);
                return;
            }
            peripheral.dfuStatus = FirmwareUpdateStatus.NotStarted;
            peripheral.setConnectionState(SensorConnectionState.Disconnected);
        }
    };
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder.
        return binder;
    }

    public class LocalBinder extends Binder {
        public bleService getService() {
            // Return this instance so clients can call public methods
            return bleService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        if (!started) {
            // The one-time setup, including the super call, runs only on the first start of this
            // instance.
            super.onStartCommand(intent, flags, startId);

            // The action names come from the InAppMessageID values, so senders must use
            // String.valueOf of the same IDs.
            IntentFilter filter = new IntentFilter();
            filter.addAction(String.valueOf(InAppMessageID.PeripheralsDataChangeNotification));
            filter.addAction(String.valueOf(InAppMessageID.PeripheralsResetThresholdNotification));
            filter.addAction(String.valueOf(InAppMessageID.DiaperChangeNotification));
            filter.addAction(String.valueOf(InAppMessageID.BLEConnectToPeripheralNotification));
            filter.addAction(String.valueOf(InAppMessageID.PeripheralRemoveNotification));
            filter.addAction(String.valueOf(InAppMessageID.UIAlarmTriggerUpdateNotification));
            filter.addAction(String.valueOf(InAppMessageID.DisplayDebugStatsRequestNotification));
            filter.addAction(String.valueOf(InAppMessageID.LocationUpdatedNotification));
            filter.addAction(String.valueOf(InAppMessageID.AlertTooEarlyNotification));
            filter.addAction(String.valueOf(InAppMessageID.AlertTooLateNotification));
            filter.addAction(String.valueOf(InAppMessageID.SettingChangedNotification));
            filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
            filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
            filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");

            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app. The
            // receiver is registered on the base context, and onDestroy unregisters it from that
            // same context.
            ContextCompat.registerReceiver(this.getBaseContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            // Registering this listener is what routes DFU progress into dfuListener; onDestroy
            // unregisters it.
            DfuServiceListenerHelper.registerProgressListener(this.getBaseContext(), dfuListener);
            Log.i(tag, "onStartCommand: entered!");
            LocationManager.sharedInstance().requestCurrentLocation();
            // started is set partway through the setup. Later start requests skip everything in
            // this block, including creating bleManager.
            started = true;
            // bleManager is created with the application context and later stopped in onDestroy.
            this.bleManager = new BluetoothLeUart(getApplicationContext());
            RxBleClientSingleton.getInstance().scanPeriodically();
            // Called here so the peripheral registry exists before any message needs it.
            PeripheralsManager.getInstance();

            // Tapping the notification opens MainActivity in a new, cleared task through request
            // code 99.
            Intent intent_upd = new Intent(this, MainActivity.class);
            intent_upd.removeExtra("UUID");
            intent_upd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pInt= PendingIntent.getActivity(this, 99, intent_upd, PendingIntent.FLAG_UPDATE_CURRENT);
            BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.logo);
            // setOngoing keeps the notification from being swiped away while the service runs.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                            .setContentTitle(this.getString(R.string.w7G_ap_dMj_title))
                            .setTicker(this.getString(R.string.w7G_ap_dMj_title))
                            .setContentText(this.getString(R.string.running_click_to_open))
                            .setSmallIcon(R.drawable.ic_action_happy_face)
                            .setColor(getResources().getColor(R.color.colorPrimary))
                            .setContentIntent(pInt)
                            .setOngoing(true);
            // Foreground status keeps the service running while the app is in the background.
            startForeground(foregroundId, builder.build());


        }
        // START_STICKY makes the system recreate the service after it is killed. The new instance
        // starts with started false and runs the setup again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the ongoing notification and leaves the foreground state before the Bluetooth
        // teardown.
        stopForeground(true);
        bleManager.stopBluetooth();
        PeripheralsManager.getInstance().DisconnectAll(); // make sure unregistering receivers after that.
        // Unregistering from the same base context used at registration; once it is done, the
        // receiver gets no more in-app messages.
        this.getBaseContext().unregisterReceiver(receiver);
        DfuServiceListenerHelper.unregisterProgressListener(this.getBaseContext(), dfuListener);

        super.onDestroy();
    }
}
