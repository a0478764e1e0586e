package tw.com.quaravio.smartdiaper.bluetooth;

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
import android.support.v4.app.ad;
import android.util.Log;

import com.lorravan.smartdiaper.R;

import java.util.Date;
import java.util.Random;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;
import tw.com.quaravio.smartdiaper.bt.firmware.UpdateState;
import tw.com.quaravio.smartdiaper.peripheral.ConnectionState;
import tw.com.quaravio.smartdiaper.peripheral.LocationManager;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralManager;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralScanner;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralStorage;
import tw.com.quaravio.smartdiaper.ui.main.MainActivity;
import tw.com.quaravio.smartdiaper.util.AlarmType;
import tw.com.quaravio.smartdiaper.util.BleDeviceChecker;
import tw.com.quaravio.smartdiaper.util.EventLogger;
import tw.com.quaravio.smartdiaper.util.NotificationsManager;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

public class bleService extends Service {
    public final int foregroundId=100;
    private final IBinder binder = new LocalBinder();
    private final Random random = new Random();
    Boolean started=false;
    String tag="bleService";
    public BluetoothStateMonitor bleManager;
    public static void cancelWetDiaperAlarm(String peripheralUUID, int code){
        PeripheralManager peripheral = PeripheralsManager.getInstance().getPeripheralByName(peripheralUUID);
        if (peripheral == null){
            Log.e("bleService","cancelWetDiaperAlarm: Cannot find matching peripheral, aborting notification!");
            return;
        }
        Intent intent = new Intent(DiaperApplication.getInstance(), NotificationsManager.class);
        int mid =peripheral.computeAlarmIdChecked(peripheral.btName,code);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(DiaperApplication.getInstance(), mid, intent, 0);
        AlarmManager alarmManager = (AlarmManager) DiaperApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    // Wet diaper alarms only.
    private void setWetDiaperAlarm(final String peripheralUUID, int delays, int code){

        PeripheralManager peripheral = PeripheralsManager.getInstance().getPeripheralByName(peripheralUUID);
        if (peripheral == null){
            Log.e("bleService","sendDisconnectNotification: Cannot find matching peripheral, aborting notification!");
            return;
        }
        Intent intent = new Intent(this, NotificationsManager.class);
        intent.putExtra("type","wetdiaper");
        intent.putExtra("NAME", peripheral.name);
        intent.putExtra("UUID", peripheral.macAddress);
        intent.putExtra("ALARM_ID", code);
        int mid =peripheral.computeAlarmIdChecked(peripheral.btName,code);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, mid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.e("bleService","### setWetDiaperAlarm: mid = "+mid);
        long triggerTimeMs = System.currentTimeMillis() + delays*1000;         //value in milliseconds
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimeMs, pendingIntent);

    }

    // Handles received data from peripherals
    protected final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(tag, "onReceive: intent " + intent.getAction());
            if (String.valueOf(NotificationType.SettingChangedNotification).equals(intent.getAction())){
                Log.d(tag, "onReceive: SettingChangedNotification "+ intent.getStringExtra("ID"));
                if (SettingsManager.SettingKey.SensorDataRate.toString().equals(intent.getStringExtra("ID"))){
                    for (PeripheralManager periph : PeripheralsManager.getInstance().getPeripherals()){
                        periph.scanPeriodically();
                    }
                }
                return;
            }
            if (String.valueOf(NotificationType.LocationUpdatedNotification).equals(intent.getAction())){
                for (PeripheralManager periph : PeripheralsManager.getInstance().getPeripherals()){
                    periph.sensorState.onLocationUpdated();
                }
                return;
            }

            String uuid = intent.getStringExtra("UUID");
            if (uuid == null) {
                Log.e(tag, "onReceive: Unable to process intent received with null UUID. Did you add UUID to the Intent?");
                return;
            }


            if (String.valueOf(NotificationType.BLEConnectToPeripheralNotification).equals(intent.getAction())){
                // get MAC address from intent
                String mac = intent.getStringExtra("UUID");
                String btName = intent.getStringExtra("NAME");
                boolean isNewBoolean = intent.getBooleanExtra("NEW",false);
                Log.i(tag,"Found device : "+ mac);
                if (btName!=null) {
                    String strippedBtName = btName.replace("OTA", "");
                    // Look up peripheral
                    PeripheralManager peripheral = PeripheralsManager.getInstance().getPeripheralByAddress(strippedBtName);

                    if (peripheral==null) {
                        peripheral = new PeripheralManager(mac);
                        peripheral.lastUpdateTime = new Date();
                        Log.i(tag, "onReceive: Date changed to" + peripheral.lastUpdateTime);
                        peripheral.ageSetTimestamp = new Date();
                    }
                    if (peripheral != null) { // always true
                        if (!peripheral.macAddress.toUpperCase().equals(mac.toUpperCase())) {
                            Log.i(tag, "onReceive: disconnecting " + uuid.toString() + " to make way for " + peripheral.macAddress + "to connect");
                            peripheral.disconnectOnMainThread();
                        }
                        peripheral.macAddress = mac;
                        peripheral.btName= strippedBtName;
                        if (peripheral.name.equals("UNKNOWN")){
                            peripheral.name = strippedBtName;
                        }

                    } else {
                        Log.i(tag,  "onDeviceFound: no periphmanager found");
                    }
                if (DiaperApplication.isAppInstalled()){
                    if (BleDeviceChecker.isConnectedDevice(DiaperApplication.getInstance().getAppContext(), mac.toLowerCase())){
                        peripheral.connect();
                        PeripheralsManager.getInstance().addPeripheral(peripheral);
                    }
                    Log.i(tag,"RxBleConnect-device(getBothAdultBabyApp): " + peripheral.macAddress);
                } else {
                    Log.i(tag,"RxBleConnect-device: " + peripheral.macAddress);
                    peripheral.connect();
                    PeripheralsManager.getInstance().addPeripheral(peripheral);
                }
                }

                return;
            }
            // look up uuid for all remaining intents except connect to peripheral
            PeripheralManager peripheral = PeripheralsManager.getInstance().getPeripheralByName(uuid);
            if (peripheral == null) {
                Log.e(tag, "onReceive: search for UUID " + uuid + "returned no result!");
                return;
            }


            if (String.valueOf(NotificationType.PeripheralsDataChangeNotification).equals(intent.getAction())) {
                if (peripheral == null) {
                    Log.e(tag, "onReceive: aborting message processing, no periphaerl for uuid " + uuid);
                    return;
                }
                String name = intent.getStringExtra("NAME");
                int age = intent.getIntExtra("AGE", 0);
                String gender = intent.getStringExtra("GENDER");
                int threshold = intent.getIntExtra("THRESHOLD_WEIGHT", 0);
                if (age != peripheral.age || !gender.equals(peripheral.gender)){
                    peripheral.sensorState.updateProfile(peripheral.macAddress,age,gender);
                }

                if (age != peripheral.age){
                    peripheral.ageSetTimestamp = new Date();
                    peripheral.originalAge = age;
                }

                peripheral.name = name;
                peripheral.age = age;
                peripheral.gender = gender;
                if (threshold != peripheral.sensorState.getThresholdWeight()) {
                    peripheral.sensorState.setThresholdWeight(threshold);
                    // Mark event
                    EventLogger.getInstance().logEventOfType(peripheral, EventLogger.EventType.USER_RESET_SETTINGS_LEVEL);
                }
                PeripheralStorage.storePeripheral(peripheral);
                peripheral.broadcastSensorValues();

            } else if (String.valueOf(NotificationType.PeripheralRemoveNotification).equals(intent.getAction())) {
                Log.e(tag, "onReceive: removing peripheral with uuid " + uuid);
                peripheral.cancelDisconnectNotification();
                cancelWetDiaperAlarm(uuid, AlarmType.DiaperAlarmReminder1.getCode());
                cancelWetDiaperAlarm(uuid, AlarmType.DiaperAlarmReminder2.getCode());
                cancelWetDiaperAlarm(uuid, AlarmType.DiaperAlarmReminder3.getCode());
                PeripheralsManager.getInstance().removePeripheral(uuid);
            } else if (String.valueOf(NotificationType.PeripheralsResetThresholdNotification).equals(intent.getAction())) {
                if (peripheral == null) {
                    Log.e(tag, "onReceive: aborting message processing, no peripheral for uuid " + uuid);
                    return;
                }
                peripheral.sensorState.resetState(); peripheral.sensorState.resetThreshold();
                peripheral.broadcastSensorValues();
            }
            else if (String.valueOf(NotificationType.AlertTooEarlyNotification).equals(intent.getAction())) {

                peripheral.sensorState.adjustAlertTiming(false);

                // Mark event
                EventLogger.getInstance().logEventOfType(peripheral, EventLogger.EventType.ALARM_WAS_TOO_EARLY);
                peripheral.lastSoilageTime = new Date(0);
                peripheral.broadcastSensorValues();

            } else if (String.valueOf(NotificationType.AlertTooLateNotification).equals(intent.getAction())) {

                peripheral.sensorState.adjustAlertTiming(true);

                EventLogger.getInstance().logEventOfType(peripheral, EventLogger.EventType.ALARM_WAS_TOO_LATE);
                peripheral.broadcastSensorValues();
            } else if (String.valueOf(NotificationType.DiaperChangeNotification).equals(intent.getAction())) {
                if (peripheral == null) {
                    Log.e(tag, "onReceive: aborting message processing, no peripheral for uuid " + uuid);
                    return;
                }

                EventLogger.getInstance().logEvent(peripheral);
                peripheral.sensorState.resetState();
                peripheral.sensorState.onDiaperChanged();
                peripheral.lastSoilageTime = new Date(0);
                PeripheralsManager.getInstance().addPeripheral(peripheral);
                PeripheralStorage.storePeripheral(peripheral);
                peripheral.broadcastSensorValues();
            } else if (String.valueOf(NotificationType.UIAlarmTriggerUpdateNotification).equals(intent.getAction())) {
                String action = intent.getStringExtra("ACTION");
                if (action.equals("RESET")) {
                    int interval = SettingsManager.getInstance().getIntSetting(SettingsManager.SettingKey.TimeBetweenReminders) * 60;
                    setWetDiaperAlarm(peripheral.macAddress,  interval * 1, AlarmType.DiaperAlarmReminder1.getCode());
                    setWetDiaperAlarm(peripheral.macAddress,  interval * 2, AlarmType.DiaperAlarmReminder2.getCode());
                    setWetDiaperAlarm(peripheral.macAddress,  interval * 3, AlarmType.DiaperAlarmReminder3.getCode());
                }
            } else if (String.valueOf(NotificationType.DisplayDebugStatsRequestNotification).equals(intent.getAction())) {
                String message = peripheral.sensorState.getDebugStats();
                Intent messageIntent = new Intent(String.valueOf(NotificationType.DisplayDebugStatsResponseNotification));
                messageIntent.putExtra("MSG", message);
                messageIntent.putExtra("UUID", peripheral.macAddress);
                DiaperApplication.getInstance().sendBroadcast(messageIntent);
                return;
            }
        }
    };
    private final DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {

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
            PeripheralManager peripheral = PeripheralsManager.getInstance().getPeripheralByName(address);
            if (peripheral == null){
                Log.e(tag, "onDfuProcessStarting: no peripheral found with address "+ address);
                return;
            }
            peripheral.firmwareUpdateState = UpdateState.Updating;
        }

        @Override
        public void onDfuCompleted(final String address) {
            Log.d(tag, "onDfuCompleted");
            PeripheralManager peripheral = PeripheralsManager.getInstance().getPeripheralByName(address);
            if (peripheral == null){
                Log.e(tag, "onDfuCompleted: no peripheral found with address "+ address);
                return;
            }
            peripheral.firmwareUpdateState = UpdateState.NotStarted;

            peripheral.setConnectionState(ConnectionState.Disconnected);
        }

        @Override
        public void onDfuAborted(final String address) {
            final Handler dfuErrorDelayHandler = new Handler();
            dfuErrorDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(tag, "run: dfu aborted for " + address);
                    NotificationManager mNotificationManager = (NotificationManager) DiaperApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(283);
                    PeripheralManager peripheral = PeripheralsManager.getInstance().getPeripheralByName(address);
                    if (peripheral == null) {
                        Log.e(tag, "onDfuAborted: no peripheral found with address " + address);
                    } else {
                        peripheral.firmwareUpdateState = UpdateState.NotStarted;
                        peripheral.setConnectionState(ConnectionState.Disconnected);
                    }
                }
            }, 200);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Log.d(tag, "onProgressChanged: ERROR: " + message);
            PeripheralManager peripheral = PeripheralsManager.getInstance().getPeripheralByName(deviceAddress);
            if (peripheral == null){
                Log.e(tag, "onError: no peripheral found with address "+ deviceAddress);
                return;
            }
            peripheral.firmwareUpdateState = UpdateState.NotStarted;
            peripheral.setConnectionState(ConnectionState.Disconnected);
        }
    };
    @Override
    public IBinder onBind(Intent intent) {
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
            super.onStartCommand(intent, flags, startId);

            IntentFilter filter = new IntentFilter();
            filter.addAction(String.valueOf(NotificationType.PeripheralsDataChangeNotification));
            filter.addAction(String.valueOf(NotificationType.PeripheralsResetThresholdNotification));
            filter.addAction(String.valueOf(NotificationType.DiaperChangeNotification));
            filter.addAction(String.valueOf(NotificationType.BLEConnectToPeripheralNotification));
            filter.addAction(String.valueOf(NotificationType.PeripheralRemoveNotification));
            filter.addAction(String.valueOf(NotificationType.UIAlarmTriggerUpdateNotification));
            filter.addAction(String.valueOf(NotificationType.DisplayDebugStatsRequestNotification));
            filter.addAction(String.valueOf(NotificationType.LocationUpdatedNotification));
            filter.addAction(String.valueOf(NotificationType.AlertTooEarlyNotification));
            filter.addAction(String.valueOf(NotificationType.AlertTooLateNotification));
            filter.addAction(String.valueOf(NotificationType.SettingChangedNotification));
            filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
            filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
            filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");

            this.getBaseContext().registerReceiver(receiver, filter);
            DfuServiceListenerHelper.registerProgressListener(this.getBaseContext(), dfuListener);
            Log.i(tag, "onStartCommand: entered!");
            LocationManager.getInstance().refresh();
            started = true;
            this.bleManager = new BluetoothStateMonitor(getApplicationContext());
            PeripheralScanner.getInstance().scanPeriodically();
            PeripheralsManager.getInstance();

            Intent intent_upd = new Intent(this, MainActivity.class);
            intent_upd.removeExtra("UUID");
            intent_upd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pInt= PendingIntent.getActivity(this, 99, intent_upd, PendingIntent.FLAG_UPDATE_CURRENT);
            BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.logo);
            ad.d_2 builder =
                    new ad.d_2(this)
                            .a(this.getString(R.string.w7G_ap_dMj_title))
                            .c(this.getString(R.string.w7G_ap_dMj_title))
                            .b(this.getString(R.string.running_click_to_open))
                            .a(R.drawable.ic_action_happy_face)
                            .c(getResources().getColor(R.color.colorPrimary))
                            .a(pInt)
                            .a(true);
            startForeground(foregroundId, builder.a());


        }
        return START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        stopForeground(true);
        bleManager.unregister();
        PeripheralsManager.getInstance().disconnectAll(); // make sure unregistering receivers after that.
        this.getBaseContext().unregisterReceiver(receiver);
        DfuServiceListenerHelper.unregisterProgressListener(this.getBaseContext(), dfuListener);

        return super.stopService(name);
    }
}
