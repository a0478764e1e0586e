/*
 * Manages one BLE diaper sensor through RxAndroidBle: connecting, exchanging UART messages,
 * holding its latest readings and firmware info, and reporting changes by broadcasts and alarms.
 * RxBleConnect rebuilds the device, opens a shared connection and discovers services.
 * RxBleOnConnectionReceived then either hands off to the firmware-update flow when the DFU service
 * is present, or subscribes to RX notifications and two seconds later writes its requests. Replies
 * go through processReceivedMessage, which checks the checksum and dispatches on the message ID.
 * State changes funnel through setConnectionState, and one PublishSubject serves as the stop
 * signal that ends every takeUntil stream.
 */
package com.lorravan.smartdiaper.data.local.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.bt.BluetoothLeUart;
import com.lorravan.smartdiaper.bt.PeripheralsManager;
import com.lorravan.smartdiaper.bt.UARTMessaging.UARTEnterDFURequestMessageWriter;
import com.lorravan.smartdiaper.bt.UARTMessaging.UARTFirmwareVersionRequestMessageWriter;
import com.lorravan.smartdiaper.bt.UARTMessaging.UARTFirmwareVersionResponseMsgReader;
import com.lorravan.smartdiaper.bt.UARTMessaging.UARTMessageID;
import com.lorravan.smartdiaper.bt.UARTMessaging.UARTMsgReader;
import com.lorravan.smartdiaper.bt.UARTMessaging.UARTSensorDataAndBatteryMsgReader;
import com.lorravan.smartdiaper.bt.UARTMessaging.UARTSensorDataRequestMessageWriter;
import com.lorravan.smartdiaper.bt.UARTMessaging.UARTSensorUniqueIDRequestMessageWriter;
import com.lorravan.smartdiaper.bt.UARTMessaging.UARTSensorUniqueIDResponseMsgReader;
import com.lorravan.smartdiaper.bt.firmware.DfuService;
import com.lorravan.smartdiaper.bt.firmware.FirmwareInfo;
import com.lorravan.smartdiaper.bt.firmware.FirmwareUpdateKickoffManager;
import com.lorravan.smartdiaper.bt.firmware.FirmwareUpdateStatus;
import com.lorravan.smartdiaper.bt.firmware.FirmwareVersionType;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.ui.main.TabIDs;
import com.lorravan.smartdiaper.util.AlarmType;
import com.lorravan.smartdiaper.util.DisconnectEventsManager;
import com.lorravan.smartdiaper.util.EventsManager;
import com.lorravan.smartdiaper.util.NotificationsManager;
import com.lorravan.smartdiaper.util.SettingsManager;
import com.lorravan.smartdiaper.util.byteUtils;
import com.lorravan.smartdiaper.util.cryp;
import com.polidea.rxandroidble3.RxBleConnection;
import com.polidea.rxandroidble3.RxBleDevice;
import com.polidea.rxandroidble3.RxBleDeviceServices;
import com.polidea.rxandroidble3.exceptions.BleServiceNotFoundException;
import com.polidea.rxandroidble3.utils.ConnectionSharingAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class PeripheralManager {

    private static String TAG = "PeripheralManager";
    /**
     * Latest temperature from a SensorDataReport; like lastHumidity it stays 0 until the first
     * report arrives, and both go out in every sensor-value broadcast.
     */
    public float lastTemperature = 0;

    /**
     * Battery values are overwritten by each SensorDataReport and are 0 before the first one.
     */
    public int batteryPercentage;
    public double batteryVoltage;
    public float lastHumidity = 0;
    /**
     * Starts as the address given to the constructor, but is replaced by the sensor's reported
     * unique ID and, in DFU mode, by the DFU device's address; broadcasts carry the current value
     * as their UUID extra.
     */
    public String macAddress = "UNKNOWN";
    /**
     * storedName stays "UNKNOWN" until set from outside or until onConnectedDFU copies the address
     * into it. bluetoothName is the key for finding this peripheral, and notification IDs come
     * from its last four characters, which must be hex digits.
     */
    public String storedName = "UNKNOWN";
    public String bluetoothName = "UNKNOWN";
    public DiaperComfortLevelManager diaperComfortLevelManager = null;
    /**
     * Kept private so changes go through setConnectionState, which sends the alarms and broadcasts
     * tied to each transition.
     */
    private SensorConnectionState sensorConnectionState = SensorConnectionState.Disconnected;
    /**
     * Any value other than NotStarted makes the delayed request runnable in
     * RxBleOnConnectionReceived disconnect instead of writing UART requests.
     */
    public FirmwareUpdateStatus dfuStatus = FirmwareUpdateStatus.NotStarted;
    public FirmwareInfo firmwareInfo = new FirmwareInfo();
    public String gender = "M";
    public int ageInMonths = 0;
    public int originalAgeInMonths = 0;
    public Date addedAt = new Date(0);
    public Date ageSetTimeStamp = new Date(0);
    public Date lastSoilageTime = new Date(0);
    /**
     * Set once the sensor reaches Connected; RxBleOnConnectionReceived uses it to decide whether a
     * reconnect notification is due.
     */
    boolean connectedBefore = false;
    /**
     * Counts completed service discoveries; while it is 0, RxBleConnect makes a direct connection,
     * and afterwards it uses autoConnect.
     */
    int connectionsCount = 0;
    private boolean autoConnectSetting = true;
    /**
     * Counts RxBleConnect calls rejected because the state isn't Disconnected; it is reset when
     * those calls force a disconnect.
     */
    int knockCount = 0;
    /**
     * Created with the no-argument constructor, so delayed runnables run on the looper of the
     * thread that built this object.
     */
    final Handler handler = new Handler();
    /**
     * Shared stop signal: each emission ends every stream chained with takeUntil on it. As a
     * PublishSubject it reaches only streams already subscribed, so a stream built after an
     * emission is unaffected by it.
     */
    private PublishSubject<String> disconnectTriggerSubject = PublishSubject.create();
    /**
     * Both constructors create the comfort manager for the given address and call refreshBleDevice
     * at once, so a new instance starts observing the device's connection state, except on an
     * emulator.
     */
    public PeripheralManager(BluetoothGatt gatt, String mac)
    {
        macAddress = mac;
        diaperComfortLevelManager = new DiaperComfortLevelManager(macAddress,0, "UNKNOWN");
        refreshBleDevice(macAddress);

    }
    public PeripheralManager(String mac)
    {
        diaperComfortLevelManager = new DiaperComfortLevelManager(mac,0, "UNKNOWN");
        macAddress = mac;

        refreshBleDevice(macAddress);
    }
    public DiaperComfortLevelManager getDiaperComfortLevelManager()
    {
        return diaperComfortLevelManager;
    }


    /**
     * Rebuilt by refreshBleDevice on every connect attempt; stays null on an emulator.
     */
    private RxBleDevice bleDevice;
    /**
     * The shared connection stream built in RxBleConnect. writeData and the notification setup
     * subscribe to it again and, through ConnectionSharingAdapter, reuse the same connection. It
     * must be set before writeData is called.
     */
    private Observable<RxBleConnection> connectionObservable;
    /**
     * First holds the discovery subscription, then the notification subscription; RxBleDisconnect
     * acts only while this is non-null and not disposed.
     */
    private Disposable connectionSubscription;
    public void refreshBleDevice(String newMacAddress)
    {
        Log.d(TAG,"refreshBleDevice: " + bluetoothName + " now using " + newMacAddress);

        // Emitting first ends the previous device's state observer and any live connection stream.
        // The new observer below subscribes afterwards, so it doesn't receive this emission.
        triggerDisconnect();

        bleDevice = null;

        // On an emulator nothing is observed and bleDevice remains null.
        if (!DiaperApplication.checkEmulator()) {
            // The address is upper-cased before lookup, so a lowercase address resolves to the
            // same device.
            bleDevice =
                    RxBleClientSingleton.getInstance().getRxBleClient()
                            .getBleDevice(newMacAddress.toUpperCase());


            // State changes arrive on the main thread; both completion through the stop signal and
            // an error lead to Disconnect.
            bleDevice.observeConnectionStateChanges()
                    .observeOn(AndroidSchedulers.mainThread())
                    .takeUntil(disconnectTriggerSubject)
                    .doOnComplete(this::onConnectionStateChangeFinished)
                    .doOnError((e) -> {
                        Log.d(TAG, "observeConnectionStateChanges doOnError: " + e.toString());
                        DisconnectEventsManager.getInstance().addEvent(this,"observeConnectionStateChanges doOnError: " + e.toString());
                        Disconnect();
                    })
                    .subscribe(this::onConnectionStateChange);

        }
    }


    /**
     * If the connection finished we trigger a single disconnect event so we won't left with a dangling connection
     */
    public void onConnectionStateChangeFinished() {
        Log.d(TAG, "observeConnectionStateChanges FINISHED");
        // Disconnect only posts the teardown, so this returns before the state becomes
        // Disconnected.
        Disconnect();
    }


    /**
     * Starts a connection unless one is active or in progress. It blocks the calling thread for
     * 400 ms after rebuilding the device, then subscribes to connection plus service discovery;
     * results arrive in RxBleOnConnectionReceived or RxBleOnConnectionFailure.
     */
    public void RxBleConnect() {
        String deviceInformation =  android.os.Build.MODEL;
        Log.i(TAG, "RxBleConnect: MANUFACTURER =" + android.os.Build.MANUFACTURER + " model = " + android.os.Build.MODEL);


        // connectionsCount only grows in RxBleOnConnectionReceived, so after the first successful
        // discovery every later attempt uses autoConnect.
        if (connectionsCount == 0)
        {
            autoConnectSetting = false; //direct connect if we've never connected before
        } else
        {
            autoConnectSetting = true;
        }



        // Any state but Disconnected rejects the call. Example: while Connected, calls that find
        // knockCount at 0 through 15 just increment it; the call that finds 16 resets it to 0,
        // queues a Disconnect, then increments it to 1 before returning.
        if (!sensorConnectionState.equals(SensorConnectionState.Disconnected)) {
            Log.i(TAG, "RxBleConnect: cannot connect, #"+ knockCount + " : " + macAddress + " isn't disconnected, currently in " + sensorConnectionState.toString());

            if ((sensorConnectionState.equals(SensorConnectionState.Connected))&&(knockCount>15))
            {
                knockCount = 0;

                // Disconnect is posted to the main looper, so the state is still Connected when
                // this call returns; a later call can connect once it has run.
                Disconnect();

                Log.i(TAG, "RxBleConnect: someone keeps knocking, appears that " + macAddress + " isn't as connected as we thought.");
            }
            knockCount++;

            return;
        }


        Log.i(TAG, "RxBleConnect: connecting to sensor....");

        // Rebuilding the device also emits the stop signal, ending any earlier connection stream
        // before the new one is made.
        refreshBleDevice(macAddress);
        SystemClock.sleep(400); //give it time to settle

        // doOnDispose sits upstream of takeUntil, so when the stop signal ends the chain, the
        // disposal reaches RxBleDisconnect. Errors post a Disconnect.
        connectionObservable = bleDevice
                .establishConnection(autoConnectSetting) //auto connect only once we've connected before
                .compose(new ConnectionSharingAdapter())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(this::RxBleDisconnect)
                .takeUntil(disconnectTriggerSubject)
                .doOnError((e) -> {
                    Log.i(TAG, "rxBleConnection doOnError: " +  e.toString());
                    DisconnectEventsManager.getInstance().addEvent(this,"rxBleConnection doOnError: " +  e.toString());
                    Disconnect();

                });


        // Each emitted connection is turned into a service discovery; keeping the subscription
        // lets RxBleDisconnect tell that a connection is live.
        connectionSubscription = connectionObservable.flatMapSingle(RxBleConnection::discoverServices)
                .subscribe( this::RxBleOnConnectionReceived, this::RxBleOnConnectionFailure);



    }
    /**
     * Emitting with no live subscribers has no effect.
     */
    private void triggerDisconnect() {
        if (disconnectTriggerSubject != null) {
            disconnectTriggerSubject.onNext("");
        }
    }

    /**
     * Runs after service discovery. It marks the sensor Connected, then either switches to the
     * firmware-update flow when the DFU service is present, or subscribes to RX notifications and
     * schedules the first UART requests.
     */
    private void RxBleOnConnectionReceived(RxBleDeviceServices rxBleDeviceServices) {

        // Incrementing here makes the next RxBleConnect use autoConnect.
        connectionsCount++;

        Log.i(TAG, "RxBleOnConnectionReceived: Discovered services");

        // Uses the same request code as sendDisconnectNotification, so this checks whether that
        // delayed disconnect alarm is still pending.
        int notificationMID = PeripheralManager.getNotificationMIDfromBTName(bluetoothName, AlarmType.DisconnectAlarm.getValue());
        boolean x = NotificationsManager.checkIfAlarmExists(DiaperApplication.getInstance(),notificationMID);
        Log.e(TAG, "RxBleOnConnectionReceived: x = " + x);
        // A reconnect notice goes out only after an earlier connection, and only when
        // checkIfAlarmExists reports no pending disconnect alarm; a still-pending alarm is
        // cancelled without notice by setConnectionState below.
        if ((true == connectedBefore)
                && (!NotificationsManager.checkIfAlarmExists(DiaperApplication.getInstance(), notificationMID))) {
            cancelDisconnectNotification();
            sendReconnectNotification();
        }


        // Setting Connected records connectedBefore and cancels any pending disconnect alarm.
        setConnectionState(SensorConnectionState.Connected);

        //check to see if DFU service is available

        try {
            for (BluetoothGattService service : rxBleDeviceServices
                    .getBluetoothGattServices()) {

                Log.d(TAG, "RxBleOnConnectionReceived: " + service.getUuid().toString());

                // UUIDs are compared as upper-case strings. A match means the sensor is in DFU
                // mode, so no UART traffic is started and the method returns here.
                if (((service.getUuid().toString().toUpperCase()).equals(BluetoothLeUart.DFU_UUID.toString().toUpperCase()))) {
                    onConnectedDFU();
                    return;
                }

            }

        } catch (BleServiceNotFoundException e) {
            // Only the DFU scan is guarded; after this exception the normal notification path
            // still runs.
            Log.e(TAG, "RxBleOnConnectionReceived: error checking for DFU service " + e.toString());
        }



        Log.d("kestrel", "RxBleOnConnectionReceived: after connectionSubscription");

        for (BluetoothGattService service : rxBleDeviceServices
                .getBluetoothGattServices()) {

            Log.i(TAG, "RxBleOnConnectionReceived: service:" + service.getUuid());
        }


        //setup notification
        connectionSubscription = connectionObservable
                .flatMap(rxBleConnection -> rxBleConnection.setupNotification(BluetoothLeUart.RX_UUID))
                .doOnError((e) -> {
                    // Setup errors on the RX notification stream post a Disconnect. From here on
                    // connectionSubscription refers to this notification stream, and each payload
                    // reaches processReceivedMessage on the main thread.
                    Log.i(TAG, "RxBleOnConnectionReceived setupNotification doOnError: " + e.toString());
                    Disconnect();
                })
                .doOnNext(notificationObservable -> {
                })
                .flatMap(notificationObservable -> notificationObservable)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> Log.e(TAG, "RxBleOnConnectionReceived doOnError: " + e.toString()))
                .subscribe(
                        bytes -> processReceivedMessage(bytes),
                        e -> Log.e(TAG, "RxBleOnConnectionReceived: processReceivedMessage： " + e));


        // Delayed Runnable to give sensor time to respond

         handler.postDelayed(new Runnable() {
            public void run() {

                // enterDFU sets dfuStatus to Updating. If that happened before this runs, the
                // connection is dropped and the status reset to NotStarted instead of sending
                // requests.
                if (!dfuStatus.equals(FirmwareUpdateStatus.NotStarted)) {
                    Log.i(TAG, "run: sending uart commands but in dfu mode, abort.");
                    Disconnect();
                    dfuStatus = FirmwareUpdateStatus.NotStarted;
                    return;
                }

                Log.i(TAG, "RxBleOnConnectionReceived: Send message to sensor to request data");
                // Requests go out in this order: data rate, unique ID, bootloader version, app
                // version. Each write first sleeps 100 ms on this handler's thread.
                sendDataFrequencyUARTRequest();

                // Each request is built and written in its own try block, so a failure to build
                // one doesn't stop the others.
                UARTSensorUniqueIDRequestMessageWriter writer = new UARTSensorUniqueIDRequestMessageWriter();

                byte[] bytes = new byte[]{};

                try {
                    bytes = writer.writeAndReturnMessage();

                    String hex = byteUtils.bytesToHex(bytes);

                    Log.i(TAG, "Sending: " + hex);

                    writeData(bytes);


                } catch (IOException e) {
                    e.printStackTrace();
                }

                UARTFirmwareVersionRequestMessageWriter writer2 = new UARTFirmwareVersionRequestMessageWriter();

                // The two firmware-version requests differ only in fwType; processReceivedMessage
                // stores each response under its type.
                writer2.fwType = FirmwareVersionType.BootloaderVersion;
                bytes = new byte[]{};

                try {
                    bytes = writer2.writeAndReturnMessage();

                    String hex = byteUtils.bytesToHex(bytes);

                    Log.i(TAG, "Sending: " + hex);

                    writeData(bytes);


                } catch (IOException e) {
                    e.printStackTrace();
                }

                UARTFirmwareVersionRequestMessageWriter writer3 = new UARTFirmwareVersionRequestMessageWriter();

                writer3.fwType = FirmwareVersionType.AppVersion;
                bytes = new byte[]{};

                try {
                    bytes = writer3.writeAndReturnMessage();

                    String hex = byteUtils.bytesToHex(bytes);

                    Log.i(TAG, "Sending: " + hex);

                    writeData(bytes);


                } catch (IOException e) {
                    e.printStackTrace();
                }           }
    }, 2000);




    }

    /**
     * Asks the sensor to report at a period in seconds. The setting value is cast to byte, which
     * keeps its low 8 bits: 200 becomes -56, bit pattern 0xC8.
     */
    public void sendDataFrequencyUARTRequest() {
        UARTSensorDataRequestMessageWriter writer = new UARTSensorDataRequestMessageWriter();
        if (SettingsManager.IS_HOSPITAL_TRIAL_VERSION)
        {
            writer.m_periodSeconds = 5; //force average time 5s for hospital trial
        } else
        {
            writer.m_periodSeconds = (byte) SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.SensorDataRate).intValue();

        }
        byte[] bytes = new byte[]{};

        try {
            bytes = writer.writeAndReturnMessage();

            String hex = byteUtils.bytesToHex(bytes);

            Log.i(TAG, "Sending: " + hex);

            writeData(bytes);


        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses one notification payload. Any received message sets the state to Connected if it
     * isn't already.
     */
    void processReceivedMessage(byte[] rawReceivedMessage) {


        if (!getSensorConnectionState().equals(SensorConnectionState.Connected)) {
            setConnectionState(SensorConnectionState.Connected);
        }

        String strReceivedMessage = byteUtils.bytesToHex(rawReceivedMessage);

        Log.i(TAG, "Received: " + strReceivedMessage);

        // Frames shorter than 4 bytes are dropped; 4 is the minimum for truncated below to hold
        // the ID at index 1.
        if (rawReceivedMessage == null || rawReceivedMessage.length < 4) {
            Log.e(TAG, "ERROR: Received message too short, ignoring");
            return;
        }

        //here we assume everything is correct, no checks for start or end marker
        byte[] truncated = Arrays.copyOfRange(rawReceivedMessage, 1, rawReceivedMessage.length - 1);

        // The checksum is validated over length, ID, body and checksum byte, whose sum must come out
        // as 0 (mod 256). Anything else drops the frame before the ID is read.
        int validateResult = UARTMsgReader.validateCheckSum(Arrays.copyOfRange(rawReceivedMessage, 1, rawReceivedMessage.length));
        if (validateResult != 0) {
            Log.e(TAG, "ERROR: Validating checksum failed! Validation value = " + validateResult + ", should be 0");
            return;
        }


        // truncated drops the first and last raw bytes, so truncated[1] is raw byte 2. Example: a
        // 6-byte frame gives truncated = raw[1..4], with the ID taken from raw[2]. The byte is
        // read unsigned, so 0x80 to 0xFF map to 128 to 255.
        UARTMessageID id = UARTMessageID.fromInt(byteUtils.toUnsignedInt(truncated[1]));

        switch (id) {
            case FirmwareVersionResponse: {

                // Stores the version under its type, so bootloader and app responses fill separate
                // entries of firmwareInfo.
                UARTFirmwareVersionResponseMsgReader msg = new UARTFirmwareVersionResponseMsgReader(truncated);
                Log.i(TAG, "onReceive: FirmwareVersion String = " + msg.getFirmwareVersionString());
                Log.i(TAG, "onReceive: FirmwareVersion Type = " + msg.getFirmwareVersionType().text());
                firmwareInfo.setFirmwareInfo(msg.getFirmwareVersionType(),msg.getFirmwareVersionString());
                if (msg.getFirmwareVersionType() == FirmwareVersionType.AppVersion) {
                }
                break;
            }
            case SensorDataReport: {

                // Readings are fed to the comfort manager before it computes the new level, so the
                // level reflects this report.
                UARTSensorDataAndBatteryMsgReader msg = new UARTSensorDataAndBatteryMsgReader(truncated);
                batteryPercentage = msg.getBatteryPercentage();
                batteryVoltage = msg.getBatteryVoltage();
                lastTemperature = msg.getTemperature();
                lastHumidity = msg.getHumidity();

                diaperComfortLevelManager.addHumidityReading(lastHumidity);
                diaperComfortLevelManager.addTemperatureReading(lastTemperature);

                DiaperComfortLevel newState;
                newState = diaperComfortLevelManager.setAndReturnState(lastTemperature,lastHumidity);

                // Runs only when the new level is LevelFour and the manager's currentComfortLevel
                // differs from its previousState. It then switches the UI to the Status tab,
                // records and persists the soilage time, resets the on-screen alarm, posts a
                // soiled notification and logs an ALARM event.
                if ((newState == DiaperComfortLevel.LevelFour)&&(diaperComfortLevelManager.currentComfortLevel != diaperComfortLevelManager.previousState))
                {
                    Intent broadcast = new Intent(String.valueOf(InAppMessageID.UISetTabNotification));
                    broadcast.putExtra("TAB", TabIDs.Status.getValue());
                    DiaperApplication.getInstance().sendBroadcast(broadcast);
                    // lastSoilageTime is set before storePeripheralData so the stored record
                    // includes it.
                    lastSoilageTime = new Date();
                    PeripheralsManager.getInstance().setByPeripheralManagerID(this);
                    PeripheralsDataStorageManager.storePeripheralData(this);

                    broadcast = new Intent(String.valueOf(InAppMessageID.UIAlarmTriggerUpdateNotification));
                    broadcast.putExtra("UUID", macAddress);
                    broadcast.putExtra("ACTION", "RESET");
                    DiaperApplication.getInstance().sendBroadcast(broadcast); //trigger disable screen alarm

                    NotificationsManager.SendDiaperSoiledNotification(DiaperApplication.getInstance(),storedName,macAddress);
                    EventsManager.getInstance().addEvent(this,EventsManager.EventType.ALARM,null);



                }

                // In the hospital trial every report is also logged as a SENSOR_DATA event.
                if (SettingsManager.IS_HOSPITAL_TRIAL_VERSION)
                {
                    EventsManager.getInstance().addEvent(this,EventsManager.EventType.SENSOR_DATA);
                }

                // Every report, alert or not, ends with a sensor-value broadcast.
                sendSensorValueNotification();

                break;
            }
            case EnterDFUModeIndication: {

                Log.i(TAG, "onReceive: Entered DFU mode!");

                // With exitOnDFU set, the process sleeps 1 s, shows a toast and terminates;
                // otherwise the indication is only logged.
                if (true == DiaperApplication.exitOnDFU) //close app for automated updates
                {
                    SystemClock.sleep((1000));
                    Toast.makeText( DiaperApplication.getInstance(),"Entered DFU mode! - Quitting app.", Toast.LENGTH_LONG).show();
                    System.exit(0);
                }

                break;
            }


            case SensorUniqueIDResponse: {

                UARTSensorUniqueIDResponseMsgReader msg = new UARTSensorUniqueIDResponseMsgReader(truncated);


                Log.i(TAG, "MAC Address: " + msg.getUniqueIDString());
                // The sensor's reported ID replaces macAddress, so later broadcasts carry it as
                // UUID and performUpdateFromDFUMode targets it.
                macAddress = msg.getUniqueIDString();

                break;
            }

            // IDs without a case are only logged.
            default: {
                Log.i(TAG, "onReceive: Message enum id " + id.toString());
                break;
            }
        }
    }

    /**
     * Blocks the calling thread for 100 ms, then writes through the shared connection as a new
     * subscription. The write completes asynchronously, and write errors post a Disconnect.
     * connectionObservable must already have been set by RxBleConnect.
     */
    private void writeData(byte[] bytes) {
        SystemClock.sleep(100);

        connectionObservable.flatMapSingle(rxBleConnection -> rxBleConnection.writeCharacteristic(BluetoothLeUart.TX_UUID, bytes))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError((e) -> {
                    Log.d(TAG, "writedata doOnError: " + e.toString());
                    Disconnect();
                })
                .subscribe(bytes1 -> {
                }, e ->
                        Log.e(TAG, "writeData: " + e));


    }

    /**
     * Called when connection or discovery fails. Unlike Disconnect, this sets the state at once on
     * the current thread.
     */
    private void RxBleOnConnectionFailure(Throwable throwable) {
        setConnectionState(SensorConnectionState.Disconnected);

        //we got an error
        Log.e(TAG, "onConnectionFailure: Connection error: " + throwable);
        DisconnectEventsManager.getInstance().addEvent(this,"onConnectionFailure: Connection error: " + throwable);
    }


    /**
     * Acts only while a live connection subscription is held: it clears the reference and emits
     * the stop signal, which ends the takeUntil chains instead of disposing the subscription
     * directly. A second call finds null and does nothing.
     */
    public void RxBleDisconnect() {
        if (connectionSubscription != null && !connectionSubscription.isDisposed()) {
            connectionSubscription = null;
            triggerDisconnect();
        }
    }

    /**
     * Reads the library's live connection state, which can differ from sensorConnectionState.
     */
    private boolean isConnected() {
        return bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * CONNECTED and CONNECTING both map to Connecting, and every other state maps to Disconnected.
     * Connected itself is set only by RxBleOnConnectionReceived, processReceivedMessage or
     * onConnectedDFU.
     */
    private void onConnectionStateChange(RxBleConnection.RxBleConnectionState newState) {
        Log.d(TAG, "onConnectionStateChange: new state " + newState);

        SensorConnectionState connectionState = SensorConnectionState.Disconnected;

        setConnectionState((newState == RxBleConnection.RxBleConnectionState.CONNECTED)
                            ?(SensorConnectionState.Connecting)
                            :((newState==RxBleConnection.RxBleConnectionState.CONNECTING)
                                ?(SensorConnectionState.Connecting)
                                :(SensorConnectionState.Disconnected)
                             )
                           );
    }

    public SensorConnectionState getSensorConnectionState() {
        return sensorConnectionState;
    }

    /**
     * Posts the teardown to the main looper and returns at once, so callers still see the old
     * state. Running RxBleDisconnect before setting Disconnected ends the streams first;
     * setConnectionState then schedules the disconnect alarm if the old state was Connected.
     */
    public void Disconnect() {
        //do disconnect using UI thread (so main handler)

        Runnable mainRunnable = new Runnable() {
            @Override
            public void run() {
                RxBleDisconnect();
                setConnectionState(SensorConnectionState.Disconnected);

            }
        };


        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(mainRunnable);

    }

    /**
     * Looks up the registered peripheral by this Bluetooth name with every "OTA" removed and uses
     * that entry's name, address and Bluetooth name. If none matches, nothing is sent.
     */
    protected void sendReconnectNotification() {
        String notifBTName = bluetoothName;
        Context context = DiaperApplication.getInstance();

        notifBTName = notifBTName.replace("OTA","");
        PeripheralManager peripheralManager = PeripheralsManager.getInstance().getItemByBTName(notifBTName);
        if (peripheralManager == null) {
            Log.e(TAG, "sendReconnectNotification: Cannot find matching peripheral, aborting notification!");
            return;
        }

        // create the object
        Intent alarmIntent = new Intent(context, NotificationsManager.class);
        alarmIntent.putExtra("type", "reconnect");
        alarmIntent.putExtra("deviceName", peripheralManager.storedName);
        alarmIntent.putExtra("UUID", peripheralManager.macAddress); //use this to make sure the notification is for the right sensor
        // The request code combines the Bluetooth name and the alarm type, so each sensor's
        // reconnect and disconnect alarms are separate PendingIntents. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one.
        int mid2 = getNotificationMIDfromBTName(peripheralManager.bluetoothName, AlarmType.ReconnectAlarm.getValue());

        PendingIntent pendingIntent;

        // Android 12 and later require an explicit mutability flag, so FLAG_MUTABLE is added
        // there; earlier versions use FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            pendingIntent = PendingIntent.getBroadcast(context, mid2, alarmIntent, (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, mid2, alarmIntent, (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ?  0 : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        }


            Log.e(TAG,"### sendReconnectNotification: mid = " + mid2);

        // schedule the alarm!
        AlarmManager am =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);



        // A trigger time of 0 is already in the past, so AlarmManager delivers the broadcast right
        // away.
        am.set(AlarmManager.RTC_WAKEUP, 0, pendingIntent);

    }

    /**
     * Schedules the disconnect alert as a delayed RTC_WAKEUP alarm instead of posting it directly,
     * so a reconnect within the delay can cancel it through cancelDisconnectNotification, which
     * builds the same request code.
     */
    protected void sendDisconnectNotification() {
        String notifBTName = bluetoothName;
        Context context = DiaperApplication.getInstance();

        notifBTName = notifBTName.replace("OTA","");
        PeripheralManager peripheralManager = PeripheralsManager.getInstance().getItemByBTName(notifBTName);
        if (peripheralManager == null) {
            Log.e(TAG, "sendDisconnectNotification: Cannot find matching peripheral, aborting notification!");
            return;
        }

        // create the object
        Intent alarmIntent = new Intent(context, NotificationsManager.class);
        alarmIntent.putExtra("type", "disconnect");
        alarmIntent.putExtra("deviceName", peripheralManager.storedName);
        alarmIntent.putExtra("UUID", peripheralManager.macAddress); //use this to make sure the notification is for the right sensor
        int mid2 = getNotificationMIDfromBTName(peripheralManager.bluetoothName, AlarmType.DisconnectAlarm.getValue());

        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            pendingIntent = PendingIntent.getBroadcast(context, mid2, alarmIntent, (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, mid2, alarmIntent, (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ?  0 : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Log.e(TAG,"### sendDisconnectNotification: mid = " + mid2);

        // schedule the alarm!
        AlarmManager am =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long alarmInXMillis = System.currentTimeMillis() + 120000; //alarm in 2 minutes
        Boolean demo = SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DemoMode);
        if (true == demo)
        {
            alarmInXMillis = System.currentTimeMillis() + 12000; //alarm in 12 seconds in demo mode
        }

        am.set(AlarmManager.RTC_WAKEUP, alarmInXMillis, pendingIntent);


        boolean x = NotificationsManager.checkIfAlarmExists(DiaperApplication.getInstance(),mid2);
        Log.e(TAG, "sendDisconnectNotification: x = " + x);

    }

    /**
     * PendingIntent matching ignores extras, so a bare intent for the same receiver plus the same
     * request code finds the alarm made by sendDisconnectNotification. FLAG_NO_CREATE returns null
     * when none exists, and then nothing is cancelled.
     */
    public void cancelDisconnectNotification() {

        String notifBTName = bluetoothName;
        Context context = DiaperApplication.getInstance();

        notifBTName = notifBTName.replace("OTA","");
        PeripheralManager peripheralManager = PeripheralsManager.getInstance().getItemByBTName(notifBTName);
        if (peripheralManager == null) {
            Log.e(TAG, "cancelDisconnectNotification: Cannot find matching peripheral, aborting!");
            return;
        }

        // create the object
        Intent alarmIntent = new Intent(context, NotificationsManager.class); //must match creating intent
        int mid = getNotificationMIDfromBTName(peripheralManager.bluetoothName, AlarmType.DisconnectAlarm.getValue());

        Log.e(TAG,"### cancelDisconnectNotification: mid = " + mid);

        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            pendingIntent = PendingIntent.getBroadcast(context, mid, alarmIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? PendingIntent.FLAG_NO_CREATE : 0) | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, mid, alarmIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? PendingIntent.FLAG_NO_CREATE : 0));
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling the PendingIntent as well as the alarm removes both the scheduled delivery
        // and the token itself.
        if (pendingIntent != null) {
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
        }

        boolean x = NotificationsManager.checkIfAlarmExists(DiaperApplication.getInstance(),mid);
        Log.e(TAG, "cancelDisconnectNotification: x = " + x);

    }

    /**
     * Central state setter. Only a Connected to Disconnected transition schedules the disconnect
     * alarm and a check 4 s later; moving from Connecting to Disconnected does not. Reaching
     * Connected records connectedBefore and cancels a pending disconnect alarm. Every call
     * broadcasts the state, followed by sensor values, and logs an event, even when the state is
     * unchanged.
     */
    public void setConnectionState(SensorConnectionState newConnectionState) {

        // if old state was connected and now we are disconnected then we've lost connection. Send notification.
        Log.d("Peripheral Manager","setConnectionState: Set " + macAddress + " connection state to " + newConnectionState.getValue());
        SensorConnectionState oldState = sensorConnectionState;
        sensorConnectionState = newConnectionState;

        if ((newConnectionState.equals(SensorConnectionState.Disconnected))&&(oldState.equals(SensorConnectionState.Connected))) {
            sendDisconnectNotification();

            //delayed second event


            handler.postDelayed(new Runnable() {

                public void run() {

                    // Reads the field when the runnable fires, so a reconnect within the 4 s
                    // suppresses the extra broadcasts.
                    if (sensorConnectionState.equals(SensorConnectionState.Disconnected)) {

                        Log.d(TAG, "run: sending additional disconnect message for " + macAddress);

                        sendConnectionStateNotification();
                        sendSensorValueNotification();
                    }

                }
            }, 4000);



        }
        else if (sensorConnectionState.equals(SensorConnectionState.Connected)) {
            connectedBefore = true;

            cancelDisconnectNotification();
        }

        sendConnectionStateNotification();

        DisconnectEventsManager.getInstance().addEvent(this,newConnectionState.toString());

    }
    /**
     * Always followed by a sensor-value broadcast, so receivers get both after each state change.
     */
    public void sendConnectionStateNotification() {

        Intent broadcast = new Intent(String.valueOf(InAppMessageID.BLEServiceChangedStatusNotification));
        broadcast.putExtra("CONNECTION_STATE", sensorConnectionState.getValue());
        broadcast.putExtra("UUID", macAddress);
        broadcast.putExtra("NAME", storedName);
        broadcast.putExtra("GENDER",gender);
        broadcast.putExtra("AGE",ageInMonths);
        DiaperApplication.getInstance().sendBroadcast(broadcast);
        sendSensorValueNotification();

    }
    /**
     * Carries the full snapshot of this sensor; the Date extras are added as Serializable values.
     */
    public void sendSensorValueNotification() {
        Intent broadcast = new Intent(String.valueOf(InAppMessageID.BLEServiceChangedSensorValueNotification));

        broadcast.putExtra("UUID", macAddress);
        broadcast.putExtra("NAME", storedName);
        broadcast.putExtra("BTNAME", bluetoothName);
        broadcast.putExtra("BATTERY_VOLTAGE", batteryVoltage);
        broadcast.putExtra("BATTERY_PERCENTAGE", batteryPercentage);

        broadcast.putExtra("HUMIDITY", lastHumidity);
        broadcast.putExtra("GENDER", gender);
        broadcast.putExtra("AGE", ageInMonths);
        broadcast.putExtra("ORIGINAL_AGE", originalAgeInMonths);
        broadcast.putExtra("AGE_SET_TIMESTAMP", ageSetTimeStamp);
        broadcast.putExtra("THRESHOLD_WEIGHT", diaperComfortLevelManager.getThresholdWeight());
        broadcast.putExtra("LAST_SOILAGE", lastSoilageTime);
        broadcast.putExtra("TEMPERATURE", lastTemperature);
        broadcast.putExtra("COMFORT_STATE", diaperComfortLevelManager.currentComfortLevel.getValue());
        broadcast.putExtra("CONNECTION_STATE", this.getSensorConnectionState().getValue());
        broadcast.putExtra("THRESHOLD_REACHED",diaperComfortLevelManager.baseLineThresholdReached());
        broadcast.putExtra("REBASELINE_COUNT",diaperComfortLevelManager.rebaselineCount);

        DiaperApplication.getInstance().sendBroadcast(broadcast);
    }

    /**
     * Takes the hex value of the last four characters after removing colons, times 100, plus the
     * alarm type. Example: "AA:BB:CC:DD:12:34" with type 7 gives "1234" = 0x1234 = 4660, so
     * 466007. Input shorter than four characters, or ending in non-hex characters, throws.
     */
    public static int getNotificationMIDfromBTAddress(String BTAddress, int alarmTypeID) {
        if ((alarmTypeID <= 0) && (alarmTypeID > 99))
        {
            return 0;
        }

        String BTAddressWithoutCol = BTAddress.replace(":","");

        int newMid=  (Integer.decode("0x" +  BTAddressWithoutCol.substring(BTAddressWithoutCol.length() - 4, BTAddressWithoutCol.length()))) * 100 + alarmTypeID;
        return newMid;

    }
    /**
     * Same arithmetic on a Bluetooth name, so its last four characters must be hex digits.
     * Example: "Sensor-1A2B" with type 3 gives 0x1A2B = 6699, so 669903. The largest result,
     * 0xFFFF times 100 plus 99 = 6553599, fits an int.
     */
    public static int getNotificationMIDfromBTName(String BTName, int alarmTypeID) {
        if ( (alarmTypeID <= 0) && (alarmTypeID > 99) )
        {
            return 0;
        }
        String BTNameWithoutCol = BTName.replace(":","");

        int newMid =  (Integer.decode("0x" +  BTNameWithoutCol.substring(BTNameWithoutCol.length() - 4, BTNameWithoutCol.length()))) * 100 + alarmTypeID;
        return newMid;

    }
    /**
     * Upper-cases, strips colons and returns the last four characters: "aa:bb:cc:dd:ee:ff" gives
     * "EEFF".
     */
    public static String getUUIDLast4(String UUID) {
        String BTAddressWithoutCol = UUID.toUpperCase().replace(":","");

        return  (BTAddressWithoutCol.substring(BTAddressWithoutCol.length() - 4, BTAddressWithoutCol.length()));

    }

    /**
     * Writes the enter-DFU request, marks the status Updating and, 500 ms later on this object's
     * handler, disconnects. If building the message fails, the status is left unchanged and
     * nothing is scheduled.
     */
    public void enterDFU() {
        UARTEnterDFURequestMessageWriter writer = new UARTEnterDFURequestMessageWriter();

        byte[] bytes = new byte[]{};

        try {
            bytes = writer.writeAndReturnMessage();

            String hex = byteUtils.bytesToHex(bytes);

            Log.i(TAG, "Sending: UARTEnterDFURequestMessage " + hex);

            writeData(bytes);

            // Set right after the write is queued, so a delayed request runnable from
            // RxBleOnConnectionReceived that hasn't run yet will abort.
            dfuStatus = FirmwareUpdateStatus.Updating;

            RxBleClientSingleton.getInstance().scanForDevices(false);
            handler.postDelayed(new Runnable() {
                public void run() {
                    RxBleClientSingleton.getInstance().scanForDevices(false);
                    Disconnect();
            }
            }, 500);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the package into the same directory as <name>.unencrypted.zip and starts DfuService
     * on it for macAddress. If decryptZip returns 0, it shows a toast and aborts before the status
     * changes.
     */
    public void performUpdateFromDFUMode(String zipFileName) {
        final Intent service = new Intent(DiaperApplication.getInstance(), DfuService.class);

        String outZipFilePath = zipFileName + ".unencrypted.zip"; //same directory but add this to encrypted filename

        if (cryp.decryptZip(zipFileName, outZipFilePath)== 0) {
            Log.e("", "performUpdateFromDFUMode: unable to get raw zip file, cannot continue upgrade! ");
            Toast.makeText( DiaperApplication.getInstance(), "Unable to get raw zip file, cannot continue upgrade!", Toast.LENGTH_LONG).show();
            return;
        };

        service.putExtra(DfuService.EXTRA_DEVICE_ADDRESS, macAddress.toUpperCase());
        service.putExtra(DfuService.EXTRA_DEVICE_NAME, storedName);
        service.putExtra(DfuService.EXTRA_FILE_MIME_TYPE, DfuService.MIME_TYPE_ZIP); // Must be parsed as zip archive
        service.putExtra(DfuService.EXTRA_FILE_TYPE, DfuService.TYPE_APPLICATION);
        service.putExtra(DfuService.EXTRA_FILE_PATH, outZipFilePath);
        service.putExtra(DfuService.EXTRA_DISABLE_NOTIFICATION, true);
        service.putExtra(DfuService.EXTRA_KEEP_BOND, false);
        dfuStatus = FirmwareUpdateStatus.InFirmwareUpdateMode;
        DiaperApplication.getInstance().startService(service);

    }
    /**
     * In DFU mode the device shows up under a different address, so macAddress is taken from the
     * connected device, and storedName falls back to that address only if it is still "UNKNOWN".
     * Setting Connected cancels any disconnect alarm before the update is looked up.
     */
    public void onConnectedDFU() {
        Log.i(TAG, "onConnectedDFU: Connected " + bleDevice.getName());

        String btDevName = bleDevice.getName();
        dfuStatus = FirmwareUpdateStatus.InFirmwareUpdateMode;
        macAddress = bleDevice.getMacAddress(); //this will change after going into DFU mode
        if (storedName.equals("UNKNOWN")) {
            storedName = bleDevice.getMacAddress(); //initially set to mac address, user can then change
        }

        setConnectionState(SensorConnectionState.Connected);
        onStartingDFUMode(bleDevice.getName());

  }
    /**
     * Announces DFU mode to the UI, then asks FirmwareUpdateKickoffManager for a package path for
     * this sensor. A non-null path starts the update and returns true; null returns false.
     */
    public boolean onStartingDFUMode(String deviceName) {

        Log.i(TAG, "onConnected: Don't issue commands, " + deviceName + " in DFU mode!");

        Intent broadcast = new Intent(String.valueOf(InAppMessageID.BLEServiceChangedFirmwareUpdateNotification));
        broadcast.putExtra("OPERATING MODE", "DFU");

        DiaperApplication.getInstance().sendBroadcast(broadcast);

        FirmwareUpdateKickoffManager fireManager = FirmwareUpdateKickoffManager.getInstance();

        String firmwareUpgradePath = fireManager.checkToUpgradeSpecficSensorFirmware(this);

        if (null != firmwareUpgradePath) {
            performUpdateFromDFUMode(firmwareUpgradePath);
            return true;
        }

        return false;


    }


}
