/*
 * Manages one Bluetooth LE diaper sensor over RxAndroidBle. It watches the link state, opens a
 * shared connection, sends UART request frames and parses the frames that come back into readings,
 * identity and firmware versions. Every connection-state change goes through setConnectionState,
 * which broadcasts status and schedules or cancels the delayed disconnect alarm. A single
 * PublishSubject, disconnectTrigger, ends both the state-change stream and the connection stream,
 * so any refresh or disconnect tears down both. When the device exposes the DFU service, UART
 * traffic is skipped and a decrypted firmware package is handed to DfuService.
 */
package tw.com.quaravio.smartdiaper.peripheral;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;
import tw.com.quaravio.smartdiaper.bluetooth.BluetoothStateMonitor;
import tw.com.quaravio.smartdiaper.bluetooth.PeripheralsManager;
import tw.com.quaravio.smartdiaper.bt.firmware.DfuService;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareUpdateManager;
import tw.com.quaravio.smartdiaper.bt.firmware.UartMessageId;
import tw.com.quaravio.smartdiaper.bt.firmware.UpdateState;
import tw.com.quaravio.smartdiaper.bt.firmware.VersionRegistry;
import tw.com.quaravio.smartdiaper.bt.uart.EnterDfuModeRequest;
import tw.com.quaravio.smartdiaper.bt.uart.FirmwareVersionRequest;
import tw.com.quaravio.smartdiaper.bt.uart.FirmwareVersionResponseReader;
import tw.com.quaravio.smartdiaper.bt.uart.MessageId;
import tw.com.quaravio.smartdiaper.bt.uart.MessageReader;
import tw.com.quaravio.smartdiaper.bt.uart.SensorDataAndBatteryReader;
import tw.com.quaravio.smartdiaper.bt.uart.SensorDataRequest;
import tw.com.quaravio.smartdiaper.bt.uart.SensorUniqueIdRequest;
import tw.com.quaravio.smartdiaper.bt.uart.SensorUniqueIdResponseReader;
import com.lorravan.smartdiaper.ui.main.TabIDs;
import tw.com.quaravio.smartdiaper.util.AlarmType;
import com.lorravan.smartdiaper.util.byteUtils;
import tw.com.quaravio.smartdiaper.util.DisconnectEventLogger;
import tw.com.quaravio.smartdiaper.util.EventLogger;
import com.lorravan.smartdiaper.util.cryp;
import tw.com.quaravio.smartdiaper.util.NotificationsManager;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

public class PeripheralManager {

    private static String TAG = "PeripheralManager";

    /**
     * Latest readings, overwritten by each SensorDataReport and sent out by broadcastSensorValues.
     */
    public float temperature = 0;
    public float humidity = 0;
    /**
     * Starts as the constructor argument, then is replaced by the unique id from a
     * SensorUniqueIDResponse or by the device address in onConnectedDfu.
     */
    public String macAddress = "UNKNOWN";
    public String name = "UNKNOWN";
    /**
     * Alarm ids are derived from this value, and the alarm methods use it with "OTA" removed to
     * look up the registered peripheral.
     */
    public String btName = "UNKNOWN";
    public ComfortLevelManager sensorState = null;
    public int batteryPercentage;
    public double batteryVoltage;
    /**
     * Stays null when refreshBleDevice runs on an emulator.
     */
    private com.polidea.rxandroidble.RxBleDevice bleDevice;
    /**
     * Built in connect() and shared through ConnectionSharingAdapter, so writeBytes and the
     * notification pipeline reuse one link; it is null until connect() has run.
     */
    private Observable<com.polidea.rxandroidble.RxBleConnection> connectionObservable;
    private Subscription connectionSubscription;
    /**
     * connect() goes ahead only while this is Disconnected.
     */
    private ConnectionState connectionState = ConnectionState.Disconnected;
    /**
     * Any value other than NotStarted makes the delayed command block in onServicesDiscovered drop
     * the link instead of sending commands.
     */
    public UpdateState firmwareUpdateState = UpdateState.NotStarted;
    public VersionRegistry firmwareVersions = new VersionRegistry();
    public String gender = "M";
    public int age = 0;
    public int originalAge = 0;
    public Date addedAt = new Date(0);
    public Date ageSetTimestamp = new Date(0);
    public Date lastSoilageTime = new Date(0);
    /**
     * Becomes true the first time the state reaches Connected and is never cleared; it gates the
     * reconnect notification.
     */
    boolean wasConnected = false;
    /**
     * Counts service discoveries; connect() uses a direct connection while this is 0 and
     * autoConnect afterwards.
     */
    int discoveryCount = 0;
    /**
     * Both the state stream and the connection stream use takeUntil on this subject, so one
     * emission completes both; the subject itself is never completed and can end later streams
     * too.
     */
    private rx.subjects.PublishSubject<Void> disconnectTrigger = rx.subjects.PublishSubject.create();
    private boolean autoConnect = true;
    /**
     * Counts connect() calls made while the state is not Disconnected; it is only reset by the
     * forced disconnect in connect().
     */
    int knockCount = 0;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so construction
     * needs a thread that has one.
     */
    final Handler handler = new Handler();

    /**
     * Subscribes to connection-state changes at once through refreshBleDevice, without opening a
     * connection.
     */
    public PeripheralManager(String macAddress) {
        this.sensorState = new ComfortLevelManager(macAddress, 0, "UNKNOWN");
        this.macAddress = macAddress;

        refreshBleDevice(macAddress);
    }

    // Alarm id: last four hex digits of the address times 100, plus the offset
    public static int computeAlarmId(String macAddress, int offset) {
        if ((offset <= 0) && (offset > 99)) {
            return 0;
        }
        // Example: "AA:BB:CC:DD:12:34" becomes "1234", which decodes to 4660, so offset 3 gives
        // 466003; fewer than four characters throws StringIndexOutOfBoundsException.
        String tempMac = macAddress.replace(":", "");
        tempMac = tempMac.substring(tempMac.length() - 4, tempMac.length());
        int result = 100 * Integer.decode("0x" + tempMac) + offset;
        return result;
    }

    /**
     * Maps library states onto the app's states: both CONNECTED and CONNECTING become Connecting,
     * and every other state becomes Disconnected. Connected is set only once services are
     * discovered, in onConnectedDfu, or when a frame arrives.
     */
    void onConnectionStateChange(com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState newState) {
        Log.d(TAG, "onConnectionStateChange: new state " + newState);
        ConnectionState connectionState = ConnectionState.Disconnected;
        if (newState == com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState.CONNECTED) {
            connectionState = ConnectionState.Connecting;
        } else if (newState == com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState.CONNECTING) {
            connectionState = ConnectionState.Connecting;
        }

        setConnectionState(connectionState);
    }

    void onServicesDiscovered(com.polidea.rxandroidble.RxBleDeviceServices services) {

        discoveryCount++;

        Log.i(TAG, "RxBleOnConnectionReceived: Discovered services");

        // Same id that sendDisconnectNotification schedules under, so the check below asks whether
        // that delayed disconnect alarm is still pending.
        final int alarmId = computeAlarmIdChecked(btName, AlarmType.DisconnectAlarm.getCode());
        boolean x = NotificationsManager.isAlarmScheduled(DiaperApplication.getInstance(), alarmId);
        Log.e(TAG, "RxBleOnConnectionReceived: x = " + x);
        // Sends a reconnect notice only after an earlier connection, and only when the disconnect
        // alarm id is reported as not scheduled. A pending alarm is cancelled by
        // setConnectionState(Connected) just below.
        if ((wasConnected == true) && (!NotificationsManager.isAlarmScheduled(DiaperApplication.getInstance(), alarmId))) {
            cancelDisconnectNotification();
            sendReconnectNotification();
        }
        setConnectionState(ConnectionState.Connected);
        boolean foundDfuService = false;

        try {
            // A device that exposes dfuServiceUuid is handled as a DFU device, and no UART
            // commands are sent to it. Both UUID strings are upper-cased so letter case cannot
            // cause a mismatch.
            for (BluetoothGattService service : services.getBluetoothGattServices()) {
                Log.d(TAG, "RxBleOnConnectionReceived: " + service.getUuid().toString());
                if (service.getUuid().toString().toUpperCase().equals(BluetoothStateMonitor.dfuServiceUuid.toString().toUpperCase())) {
                    foundDfuService = true;
                    break;
                }
            }

            // A DFU device returns here, before the notification pipeline and the delayed UART
            // commands are set up.
            if (foundDfuService) {
                onConnectedDfu();
                return;
            }
        } catch (com.polidea.rxandroidble.exceptions.BleServiceNotFoundException exa) {
            Log.e(TAG, "RxBleOnConnectionReceived: error checking for DFU service " + exa.toString());
        }

        Log.d("dana", "RxBleOnConnectionReceived: after connectionSubscription");
        for (BluetoothGattService service : services.getBluetoothGattServices()) {
            Log.i(TAG, "RxBleOnConnectionReceived: service:" + service.getUuid());
        }

        // Overwrites the subscription stored by connect(), so a later disconnect() unsubscribes
        // this notification pipeline; received frames reach the processing action on the main
        // thread.
        connectionSubscription = connectionObservable
                .flatMap(PeripheralMapper.getInstance())
                .doOnError(NotificationErrorAction.create(this))
                .doOnNext(ResultSubscriberAction.instance())
                .flatMap(ResultMapFunc.instance())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(ErrorLogAction.instance())
                .subscribe(ProcessMessageAction.create(this), ErrorDispatchAction.instance());


        // Runs two seconds after discovery. If an update has started by then, the link is dropped
        // and the update state is reset instead. Otherwise it sends, in order, the data-rate
        // request, the unique-id request and two version requests, each through writeBytes with
        // its 100 ms sleep on the handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!firmwareUpdateState.equals(UpdateState.NotStarted)) {
                    Log.i(TAG, "run: sending uart commands but in dfu mode, abort.");
                    disconnectOnMainThread();
                    firmwareUpdateState = UpdateState.NotStarted;
                    return;
                }
                Log.i(TAG, "RxBleOnConnectionReceived: Send message to sensor to request data");
                requestSensorData();

                //Send a unique Id request
                SensorUniqueIdRequest request = new SensorUniqueIdRequest();
                try {

                    byte[] b = request.encode();
                    String hex = byteUtils.bytesToHex(b);
                    Log.i(TAG, "Sending: " + hex);

                    writeBytes(b);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                //Send a version request (for bootloader)
                FirmwareVersionRequest versionRequestApp = new FirmwareVersionRequest();
                // The variable named versionRequestApp asks for the BootloaderVersion component,
                // and the next one asks for AppVersion; processMessage stores each reply under the
                // component it reports.
                versionRequestApp.component = UartMessageId.BootloaderVersion;
                try {

                    byte[] b = versionRequestApp.encode();
                    String hex = byteUtils.bytesToHex(b);
                    Log.i(TAG, "Sending: " + hex);

                    writeBytes(b);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // Send a version request (for app)
                FirmwareVersionRequest versionRequestBootloader = new FirmwareVersionRequest();
                versionRequestBootloader.component = UartMessageId.AppVersion;
                try {
                    byte[] b = versionRequestBootloader.encode();
                    String hex = byteUtils.bytesToHex(b);
                    Log.i(TAG, "Sending: " + hex);

                    writeBytes(b);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }, 2 * 1000L); //Wait 2 seconds before issuing commands
    }

    /**
     * Same computation as computeAlarmId, called with btName for every disconnect and reconnect
     * alarm. The last four characters, with colons removed, must be hex digits, or Integer.decode
     * throws NumberFormatException.
     */
    public static int computeAlarmIdChecked(String macAddress, int offset) {
        if ((offset <= 0) && (offset > 99)) {
            return 0;
        }
        String tempMac = macAddress.replace(":", "");
        tempMac = tempMac.substring(tempMac.length() - 4, tempMac.length());
        int result = 100 * Integer.decode("0x" + tempMac) + offset;
        return result;
    }

    /**
     * Example: "aa:bb:cc:dd:12:3f" gives "123F"; unlike the alarm-id methods, it upper-cases and
     * does not decode.
     */
    public static String shortAddress(String macAddress) {
        String upperString = macAddress.toUpperCase();
        upperString = upperString.replace(":", "");
        return upperString.substring(upperString.length() - 4, upperString.length());
    }

    /**
     * Notifications come from dataTxUuid, while writeCharacteristic sends to dataRxUuid.
     */
    static Observable setupNotification(com.polidea.rxandroidble.RxBleConnection connection) {
        return connection.setupNotification(BluetoothStateMonitor.dataTxUuid);
    }

    static Observable writeCharacteristic(byte[] bytes, com.polidea.rxandroidble.RxBleConnection connection) {
        return connection.writeCharacteristic(BluetoothStateMonitor.dataRxUuid, bytes);
    }

    static Observable passThrough(Observable observable) {
        return observable;
    }

    /**
     * Blocks the calling thread for 100 ms, then opens a new subscription on the shared connection
     * for this one write. connectionObservable must already be set by connect(), or a
     * NullPointerException follows.
     */
    private void writeBytes(byte[] bytes) {

        //Wait 100 ms before writing
        SystemClock.sleep(100);
        connectionObservable
                .flatMap(BytesMapFunc.create(bytes))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(WriteErrorAction.create(this))
                .subscribe(ConsumeBytesAction.instance(), ThrowableLogAction.instance());
    }

    /**
     * Only records Disconnected and logs; it does not emit disconnectTrigger.
     */
    void onConnectionFailure(Throwable throwable) {
        setConnectionState(ConnectionState.Disconnected);

        Log.e(TAG, "onConnectionFailure: Connection error: " + throwable);
        DisconnectEventLogger.getInstance().logDisconnect(this, "onConnectionFailure: Connection error: " + throwable);
    }

    static void consumeObservable(Observable observable) {
    }

    static void consumeBytes(byte[] bytes) {
    }

    static void logWriteError(Throwable throwable) {
        Log.e(TAG, "writeData: " + throwable);
    }

    private void onDataReceived(byte[] bytes) {
        processMessage(bytes);
    }

    /**
     * This handler and the three error handlers below all end in disconnectOnMainThread, which
     * unsubscribes and then sets Disconnected on the main looper.
     */
    final void onWriteError(Throwable throwable) {
        Log.d(TAG, "writedata doOnError: " + throwable);
        disconnectOnMainThread();
    }

    static void logProcessError(Throwable throwable) {
        Log.e(TAG, "RxBleOnConnectionReceived: processReceivedMessage\uff1a " + throwable);
    }

    static void logConnectionError(Throwable throwable) {
        Log.e(TAG, "RxBleOnConnectionReceived doOnError: " + throwable);
    }

    final void onNotificationError(Throwable throwable) {
        Log.i(TAG, "RxBleOnConnectionReceived setupNotification doOnError: " + throwable);
        disconnectOnMainThread();
    }

    final void onConnectionError(Throwable throwable) {
        Log.i(TAG, "rxBleConnection doOnError: " + throwable);
        DisconnectEventLogger.getInstance().logDisconnect(this, "rxBleConnection doOnError: " + throwable);

        disconnectOnMainThread();
    }

    final void onStateStreamError(Throwable throwable) {
        Log.d(TAG, "observeConnectionStateChanges doOnError: " + throwable);
        DisconnectEventLogger.getInstance().logDisconnect(this, "observeConnectionStateChanges doOnError: " + throwable);
        disconnectOnMainThread();
    }

    /**
     * Completes every stream currently guarded by takeUntil(disconnectTrigger): the state-change
     * stream from refreshBleDevice and the connection from connect().
     */
    private void emitDisconnect() {
        if (disconnectTrigger != null)
            disconnectTrigger.onNext(null);
    }

    public ComfortLevelManager getSensorData() {
        return this.sensorState;
    }

    /**
     * Emitting first ends the previous state stream and any open connection before the device
     * object is replaced. The new subscription is not stored; it lives until the next emission of
     * disconnectTrigger.
     */
    public void refreshBleDevice(String macAddress) {
        Log.d(TAG, "refreshBleDevice: " + this.btName + " now using " + macAddress);
        //When using a new BLE device endpoint, disconnect
        emitDisconnect();
        bleDevice = null;
        if (true == DiaperApplication.isEmulator()) {
            return;
        }
        bleDevice = PeripheralScanner.getInstance().getRxClient().getBleDevice(macAddress.toUpperCase());
        bleDevice.observeConnectionStateChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(disconnectTrigger)
                .doOnCompleted(HandlerRunAction.create(this))
                .doOnError(StateStreamErrorAction.create(this))
                .subscribe(ResponseStoreAction.create(this));
    }

    /**
     * Leaving Connected for Disconnected schedules the delayed disconnect alarm and, four seconds
     * later, rebroadcasts if still Disconnected. Entering Connected, even from Connected, sets
     * wasConnected and cancels that alarm. Connecting to Disconnected schedules nothing, and every
     * call broadcasts status and logs the new state.
     */
    public void setConnectionState(ConnectionState state) {
        Log.d("Peripheral Manager", "setConnectionState: Set " + this.macAddress + " connection state to " + state.getLabel());
        ConnectionState oldState = connectionState;
        connectionState = state;

        if (connectionState.equals(ConnectionState.Disconnected) && oldState.equals(ConnectionState.Connected)) {
            sendDisconnectNotification();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connectionState.equals(ConnectionState.Disconnected)) {
                        Log.d(TAG, "run: sending additional disconnect message for " + macAddress);
                        broadcastStatus();
                        broadcastSensorValues();
                    }
                }
            }, 4 * 1000L);
        } else {
            if (connectionState.equals(ConnectionState.Connected)) {
                wasConnected = true;
                cancelDisconnectNotification();
            }
        }
        broadcastStatus();
        DisconnectEventLogger.getInstance().logDisconnect(this, state.toString());
    }

    //When we receive data through bluetooth
    void processMessage(byte[] bytes) {
        // Any incoming frame counts as proof of a live link.
        if (false == getConnectionState().equals(ConnectionState.Connected)) {
            setConnectionState(ConnectionState.Connected);
        }
        // Four bytes is the minimum that leaves messageData at least two bytes, so messageData[1]
        // exists for the id lookup.
        if (bytes == null || bytes.length < 4) {
            Log.e(TAG, "ERROR: Received message too short, length = " + (bytes == null ? 0 : bytes.length));
            return;
        }
        String hex = byteUtils.bytesToHex(bytes);
        Log.i(TAG, "Received: " + hex);

        // Example: a 6-byte frame gives messageData bytes 1 to 4, and the id read below comes from
        // bytes[2].
        byte[] messageData = Arrays.copyOfRange(bytes, 1, bytes.length - 1); //Skip over the start byte and end byte
        //Step 1: validate message
        int validation = MessageReader.checksum(Arrays.copyOfRange(bytes, 1, bytes.length));
        if (validation != 0) {
            Log.e(TAG, "ERROR: Validating checksum failed! Validation value = " + validation + ", should be 0");
            return;
        }

        //Step 2: Parse message
        final MessageId id = MessageId.fromCode(byteUtils.toUnsignedInt(messageData[1]));

        //Step 3: handle message
        switch (id) {
            case SensorUniqueIDResponse:
                SensorUniqueIdResponseReader resposeReader = new SensorUniqueIdResponseReader(messageData);
                Log.i(TAG, "MAC Address: " + resposeReader.getUniqueId());
                // From here on the broadcasts and the alarm RESET intent carry this reported id as
                // UUID.
                this.macAddress = resposeReader.getUniqueId();
                break;
            case FirmwareVersionResponse:
                FirmwareVersionResponseReader versionResponseReader = new FirmwareVersionResponseReader(messageData);
                Log.i(TAG, "onReceive: FirmwareVersion String = " + versionResponseReader.getVersion());
                Log.i(TAG, "onReceive: FirmwareVersion Type = " + versionResponseReader.getComponent().getDisplayName());
                this.firmwareVersions.setVersion(versionResponseReader.getComponent(), versionResponseReader.getVersion());
                if (versionResponseReader.getComponent() == UartMessageId.AppVersion) {
                }
                break;
            case SensorDataReport:
                SensorDataAndBatteryReader sensorDataReader = new SensorDataAndBatteryReader(messageData);
                Log.i(TAG, "getHumidity: " + sensorDataReader.getHumidity());
                Log.i(TAG, "getTemperature: " + sensorDataReader.getTemperature());
                Log.i(TAG, "getBatteryVoltage: " + sensorDataReader.getBatteryVoltage());
                Log.i(TAG, "getBatteryPercentage: " + sensorDataReader.getBatteryPercent());

                batteryPercentage = sensorDataReader.getBatteryPercent();
                batteryVoltage = sensorDataReader.getBatteryVoltage();
                this.temperature = sensorDataReader.getTemperature();
                this.humidity = sensorDataReader.getHumidity();

                // Readings are recorded into history before updateLevel computes the new comfort
                // level from them.
                this.sensorState.recordHumidity(this.humidity);
                this.sensorState.recordTemperature(this.temperature);

                ComfortLevel newLevel = this.sensorState.updateLevel(this.temperature, this.humidity);
                // Fires only when updateLevel returns LevelFour and sensorState's current level
                // differs from its previous one, so repeated LevelFour readings do not raise the
                // alarm again.
                if ((newLevel == ComfortLevel.LevelFour) &&
                        (sensorState.currentLevel != sensorState.previousLevel)) {
                    //First show the status tab if needed
                    Intent intent = new Intent(String.valueOf(NotificationType.UISetTabNotification));
                    intent.putExtra("TAB", TabIDs.Status.getValue());
                    DiaperApplication.getInstance().sendBroadcast(intent);

                    // Set before storePeripheral so the persisted record holds the new soilage
                    // time.
                    this.lastSoilageTime = new Date();

                    //Trigger persistence of last soilage
                    PeripheralsManager.getInstance().addPeripheral(this);
                    PeripheralStorage.storePeripheral(this);

                    // notify alarms based on macaddress
                    Intent intentAlarmUpdate = new Intent(String.valueOf(NotificationType.UIAlarmTriggerUpdateNotification));
                    // Receivers match the reset by this address, so it must be the same value the
                    // UI received in earlier broadcasts.
                    intentAlarmUpdate.putExtra("UUID", this.macAddress);
                    intentAlarmUpdate.putExtra("ACTION", "RESET");
                    DiaperApplication.getInstance().sendBroadcast(intentAlarmUpdate);

                    //Then notify of wetness
                    NotificationsManager.showWetDiaperNotification(DiaperApplication.getInstance(), this.name, macAddress);
                    EventLogger.getInstance().logEventWithComment(this, EventLogger.EventType.ALARM, null);
                }

                // This check reads the debugEnabled field of SettingsManager, whereas the DFU case
                // below reads DiaperApplication.debugEnabled.
                if (true == SettingsManager.getInstance().debugEnabled) {
                    EventLogger.getInstance().logEventOfType(this, EventLogger.EventType.SENSOR_DATA);
                }
                broadcastSensorValues();
                break;
            case EnterDFUModeIndication:
                Log.i(TAG, "onReceive: Entered DFU mode!");

                // With debug on, the thread sleeps one second, shows a toast and ends the process.
                if (true == DiaperApplication.debugEnabled) {
                    SystemClock.sleep(1000L);
                    Toast.makeText(DiaperApplication.getInstance(), "Entered DFU mode! - Quitting app.", Toast.LENGTH_LONG).show();
                    System.exit(0);
                }
                break;

            default:
                Log.i(TAG, "onReceive: Message enum id " + id);
                break;
        }
    }

    public void onStateStreamFinished() {
        Log.d(TAG, "observeConnectionStateChanges FINISHED");
        disconnectOnMainThread();
    }

    /**
     * Callers may call this repeatedly: calls made while not Disconnected only count knocks.
     * Example: sixteen such calls raise knockCount to 16, and on the seventeenth, if Connected,
     * the link is forced down and the count restarts at 1.
     */
    public void connect() {

        String model = android.os.Build.MODEL;
        Log.i(TAG, "RxBleConnect: MANUFACTURER =" + android.os.Build.MANUFACTURER + " model = " + Build.MODEL);
        if (discoveryCount == 0) {
            autoConnect = false;
        } else {
            autoConnect = true;
        }

        if (false == connectionState.equals(ConnectionState.Disconnected)) {
            Log.i(TAG, "RxBleConnect: cannot connect, #" + knockCount + " : " + this.macAddress + " isn't disconnected, currently in " + connectionState.toString());
            if ((connectionState.equals(ConnectionState.Connected)) && (knockCount > 15)) {
                knockCount = 0;
                disconnectOnMainThread();
                Log.i(TAG, "RxBleConnect: someone keeps knocking, appears that " + this.macAddress + " isn't as connected as we thought.");
            }
            knockCount++;
            return;
        }
        Log.i(TAG, "RxBleConnect: connecting to sensor....");
        // refreshBleDevice emits disconnectTrigger, ending any previous connection stream; the
        // caller then blocks for 400 ms before the new connection is requested.
        refreshBleDevice(this.macAddress);
        SystemClock.sleep(400);

        // takeUntil sits after the sharing adapter, so an emission of disconnectTrigger ends this
        // subscriber chain; errors are routed to an action created from this instance.
        connectionObservable = bleDevice.establishConnection(DiaperApplication.getInstance(), autoConnect).compose(new com.polidea.rxandroidble.utils.ConnectionSharingAdapter()).observeOn(AndroidSchedulers.mainThread()).doOnUnsubscribe(HandlerCompleteAction.create(this)).takeUntil(disconnectTrigger).doOnError(ConnectionErrorAction.create(this));

        connectionSubscription = connectionObservable
                .flatMap(ResponseBodyFunc.instance())
                .subscribe(ResponseDispatchAction.create(this), ConnectionFailureAction.create(this));

    }

    /**
     * Decrypts the package beside the original, e.g. "fw.zip" to "fw.zip.unencrypted.zip". A
     * status of 0 is treated as failure and nothing starts; otherwise the state is set to
     * InFirmwareUpdateMode before DfuService starts with the upper-cased address.
     */
    public void performDfuUpdate(String dfuPath) {
        String rawFirmwarePath;
        //get an instance of the dfu service and start an update
        Intent firmwareUpdateIntent = new Intent(DiaperApplication.getInstance(), DfuService.class);

        rawFirmwarePath = dfuPath + ".unencrypted.zip";

        int status = cryp.decryptZip(dfuPath, rawFirmwarePath);

        if (status == 0) {
            Log.e("", "performUpdateFromDFUMode: unable to get raw zip file, cannot continue upgrade! ");
            Toast.makeText(DiaperApplication.getInstance(), "Unable to get raw zip file, cannot continue upgrade!", Toast.LENGTH_LONG).show();
        } else {
            firmwareUpdateIntent.putExtra(DfuService.EXTRA_DEVICE_ADDRESS, this.macAddress.toUpperCase());
            firmwareUpdateIntent.putExtra(DfuService.EXTRA_DEVICE_NAME, this.name);
            firmwareUpdateIntent.putExtra(DfuService.EXTRA_FILE_MIME_TYPE, DfuService.MIME_TYPE_ZIP);
            firmwareUpdateIntent.putExtra(DfuService.EXTRA_FILE_TYPE, DfuService.TYPE_APPLICATION);
            firmwareUpdateIntent.putExtra(DfuService.EXTRA_FILE_PATH, rawFirmwarePath);

            firmwareUpdateIntent.putExtra(DfuService.EXTRA_DISABLE_NOTIFICATION, true);
            firmwareUpdateIntent.putExtra(DfuService.EXTRA_KEEP_BOND, false);

            // set state to updating
            this.firmwareUpdateState = UpdateState.InFirmwareUpdateMode;
            //start the service
            DiaperApplication.getInstance().startService(firmwareUpdateIntent);

        }
    }

    /**
     * In debug mode the rate byte is fixed at 5; otherwise the stored setting is narrowed with
     * byteValue, so a stored 200 would be sent as -56.
     */
    public void requestSensorData() {
        //Send a message to the sensor requesting sensor data
        SensorDataRequest request = new SensorDataRequest();

        if (SettingsManager.getInstance().debugEnabled) {
            request.value = 5;
        } else {
            request.value = SettingsManager.getInstance().getIntSetting(SettingsManager.SettingKey.SensorDataRate).byteValue();
        }

        //Write message to bluetooth device

        try {

            byte[] b = request.encode();
            String hex = byteUtils.bytesToHex(b);
            Log.i(TAG, "Sending: " + hex);

            writeBytes(b);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Broadcasts the DFU operating mode first. It returns true whenever checkUpgradeForSensor
     * yields a path, even if decryption then fails inside performDfuUpdate.
     */
    public boolean handleDfuConnection(final String deviceName) {

        Log.i(TAG, "onConnected: Don't issue commands, " + deviceName + " in DFU mode!");
        Intent intent = new Intent(String.valueOf(NotificationType.BLEServiceChangedFirmwareUpdateNotification));
        intent.putExtra("OPERATING MODE", "DFU");
        DiaperApplication.getInstance().sendBroadcast(intent);

        FirmwareUpdateManager.getInstance();
        String rawFirmwarePath = FirmwareUpdateManager.checkUpgradeForSensor(this);

        if (null != rawFirmwarePath) {
            performDfuUpdate(rawFirmwarePath);
            return true;
        }

        return false;
    }

    /**
     * Emits disconnectTrigger only when an active subscription was cancelled, and never changes
     * connectionState; disconnectOnMainThread pairs it with the Disconnected transition.
     */
    public void disconnect() {
        if (connectionSubscription != null && !connectionSubscription.isUnsubscribed()) {
            connectionSubscription.unsubscribe();
            connectionSubscription = null;
            emitDisconnect();
        }
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Posting to the main looper makes it callable from any thread, and keeps the unsubscribe
     * ahead of the state change that broadcasts and schedules the alarm.
     */
    public void disconnectOnMainThread() {

        Runnable displayRunnable = new Runnable() {
            @Override
            public void run() {
                disconnect();
                setConnectionState(ConnectionState.Disconnected);
            }
        };

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(displayRunnable);

    }

    /**
     * Looks up the registered peripheral by btName with "OTA" removed and uses that peripheral's
     * name, address and btName. The alarm time 0 is already past, so AlarmManager delivers it
     * immediately, and FLAG_UPDATE_CURRENT replaces extras under the same request code.
     */
    protected void sendReconnectNotification() {
        String deviceName = this.btName;
        Context context = DiaperApplication.getInstance();
        String btName = deviceName.replace("OTA", "");
        PeripheralsManager peripheralsManager = PeripheralsManager.getInstance();
        PeripheralManager peripheralManager = peripheralsManager.getPeripheralByName(btName);
        if (peripheralManager == null) {
            Log.e(TAG, "sendReconnectNotification: Cannot find matching peripheral, aborting notification!");
            return;
        }
        Intent intent = new Intent(context, NotificationsManager.class);
        intent.putExtra("type", "reconnect");
        intent.putExtra("deviceName", peripheralManager.name);
        intent.putExtra("UUID", peripheralManager.macAddress);

        // The reconnect alarm uses its own AlarmType code, so its id differs from the disconnect
        // id for the same device.
        int mid = computeAlarmIdChecked(peripheralManager.btName, AlarmType.ReconnectAlarm.getCode());
        PendingIntent operation = PendingIntent.getBroadcast(context, mid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.e(TAG, "### sendReconnectNotification: mid = " + mid);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, 0, operation);
    }

    /**
     * Schedules the disconnect notice two minutes ahead, or twelve seconds in demo mode, under the
     * same request code that onServicesDiscovered checks and cancelDisconnectNotification cancels;
     * a reconnect within that window cancels it before it fires.
     */
    protected void sendDisconnectNotification() {
        String deviceName = this.btName;
        Context context = DiaperApplication.getInstance();
        String btName = deviceName.replace("OTA", "");
        PeripheralsManager peripheralsManager = PeripheralsManager.getInstance();
        PeripheralManager peripheralManager = peripheralsManager.getPeripheralByName(btName);
        if (peripheralManager == null) {
            Log.e(TAG, "sendDisconnectNotification: Cannot find matching peripheral, aborting notification!");
            return;
        }
        Intent intent = new Intent(context, NotificationsManager.class);
        intent.putExtra("type", "disconnect");
        intent.putExtra("deviceName", peripheralManager.name);
        intent.putExtra("UUID", peripheralManager.macAddress);

        int mid = computeAlarmIdChecked(peripheralManager.btName, AlarmType.DisconnectAlarm.getCode());
        PendingIntent operation = PendingIntent.getBroadcast(context, mid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.e(TAG, "### sendDisconnectNotification: mid = " + mid);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long triggertime = System.currentTimeMillis() + 2 * 60 * 1000L; //2 minutes
        boolean x;

        if (true == SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.DemoMode)) {
            triggertime = System.currentTimeMillis() + 12 * 1000L; //12 seconds
        }
        am.set(AlarmManager.RTC_WAKEUP, triggertime, operation);
        x = NotificationsManager.isAlarmScheduled(DiaperApplication.getInstance(), mid);
        Log.e(TAG, "sendDisconnectNotification: x = " + x);
    }

    public void cancelDisconnectNotification() {
        String deviceName = this.btName;
        Context context = DiaperApplication.getInstance();
        String btName = deviceName.replace("OTA", "");
        PeripheralsManager peripheralsManager = PeripheralsManager.getInstance();
        PeripheralManager peripheralManager = peripheralsManager.getPeripheralByName(btName);
        if (peripheralManager == null) {
            Log.e(TAG, "cancelDisconnectNotification: Cannot find matching peripheral, aborting!");
            return;
        }
        // Intent matching ignores extras, so this bare intent with the same component and request
        // code finds the PendingIntent created by sendDisconnectNotification.
        Intent intent = new Intent(context, NotificationsManager.class);

        int mid = computeAlarmIdChecked(peripheralManager.btName, AlarmType.DisconnectAlarm.getCode());
        Log.e(TAG, "### cancelDisconnectNotification: mid = " + mid);
        // FLAG_NO_CREATE returns null rather than creating a new PendingIntent.
        PendingIntent operation = PendingIntent.getBroadcast(context, mid, intent, PendingIntent.FLAG_NO_CREATE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // No pending intent means no alarm is scheduled
        if (null != operation) {
            am.cancel(operation);
            operation.cancel();
        }
        boolean x = NotificationsManager.isAlarmScheduled(DiaperApplication.getInstance(), mid);
        Log.e(TAG, "cancelDisconnectNotification: x = " + x);
    }

    /**
     * Also calls broadcastSensorValues, so each status change sends two broadcasts.
     */
    public void broadcastStatus() {
        Intent intent = new Intent(String.valueOf(NotificationType.BLEServiceChangedStatusNotification));
        intent.putExtra("CONNECTION_STATE", connectionState.getLabel());
        intent.putExtra("UUID", this.macAddress);
        intent.putExtra("NAME", this.name);
        intent.putExtra("GENDER", this.gender);
        intent.putExtra("AGE", this.age);
        DiaperApplication.getInstance().sendBroadcast(intent);

        broadcastSensorValues();
    }

    /**
     * Dates go out as Serializable extras, and THRESHOLD_WEIGHT carries getLateEarlyCount from
     * sensorState.
     */
    public void broadcastSensorValues() {
        Intent intent = new Intent(String.valueOf(NotificationType.BLEServiceChangedSensorValueNotification));
        intent.putExtra("UUID", macAddress);
        intent.putExtra("NAME", name);
        intent.putExtra("BTNAME", btName);
        intent.putExtra("BATTERY_VOLTAGE", this.batteryVoltage);
        intent.putExtra("BATTERY_PERCENTAGE", this.batteryPercentage);
        intent.putExtra("HUMIDITY", this.humidity);
        intent.putExtra("GENDER", this.gender);
        intent.putExtra("AGE", this.age);
        intent.putExtra("ORIGINAL_AGE", this.originalAge);
        intent.putExtra("AGE_SET_TIMESTAMP", this.ageSetTimestamp);
        intent.putExtra("THRESHOLD_WEIGHT", this.sensorState.getLateEarlyCount());
        intent.putExtra("LAST_SOILAGE", lastSoilageTime);
        intent.putExtra("TEMPERATURE", this.temperature);
        intent.putExtra("COMFORT_STATE", this.sensorState.currentLevel.getCode());
        intent.putExtra("CONNECTION_STATE", getConnectionState().getLabel());
        intent.putExtra("THRESHOLD_REACHED", sensorState.hasEnoughReadings());
        intent.putExtra("REBASELINE_COUNT", sensorState.rebaselineTries);
        DiaperApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Sets Updating once the request is queued, so any later run of the two-second command block
     * in onServicesDiscovered drops the link. It calls scanForDevices(false) now and again after
     * 500 ms, then disconnects.
     */
    public void enterDfuMode() {
        EnterDfuModeRequest request = new EnterDfuModeRequest();
        try {
            byte[] b = request.encode();
            String hex = byteUtils.bytesToHex(b);
            Log.i(TAG, "Sending: UARTEnterDFURequestMessage " + hex);
            writeBytes(b);
            // set state to updating
            this.firmwareUpdateState = UpdateState.Updating;
            PeripheralScanner.getInstance().scanForDevices(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PeripheralScanner.getInstance().scanForDevices(false);
                    disconnectOnMainThread();
                }
            }, 500L);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes the address from the connected device and uses it as the name only while the name is
     * still "UNKNOWN". It marks the link Connected before handleDfuConnection looks for an
     * upgrade.
     */
    public void onConnectedDfu() {
        Log.i(TAG, "onConnectedDFU: Connected " + bleDevice.getName());
        String deviceName = bleDevice.getName();
        // set state to updating
        this.firmwareUpdateState = UpdateState.InFirmwareUpdateMode;

        this.macAddress = bleDevice.getMacAddress(); ///equal to the mac address
        //Only set name if we don't have one yet
        if (this.name.equals("UNKNOWN")) {
            this.name = bleDevice.getMacAddress();
        }
        setConnectionState(ConnectionState.Connected);
        boolean inDfuMode = handleDfuConnection(bleDevice.getName());
        if (inDfuMode) {

        }
    }


}
