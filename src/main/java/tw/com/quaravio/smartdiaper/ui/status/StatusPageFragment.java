/*
 * Shows the live status of one diaper sensor: its name, connection icon, battery, temperature,
 * humidity, a comfort-level face, and how long ago the diaper was soiled, plus buttons for a
 * diaper change and a "too early" report. Sensor data arrives in two ways: broadcasts caught by
 * the inner receiver, and RxBus events. Both rebuild or replace the `sensor` field and go through
 * `refreshSensor` to the presenter. `onSensorAvailable` then repaints every bound view from one
 * `PeripheralData`. Lifecycle order matters: `onCreate` sets up the presenter and `profileStore`
 * and may reload the sensor by UUID, `onCreateView` binds the views and paints once, and
 * `onResume`/`onStop` register and unregister the receiver. User actions go out as broadcasts
 * keyed by the sensor UUID.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.lorravan.smartdiaper.R;

import java.util.Comparator;
import java.util.Date;

import rx.functions.Action1;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.RxBus;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;
import tw.com.quaravio.smartdiaper.broadcast.SharedStateHolder;
import tw.com.quaravio.smartdiaper.bluetooth.PeripheralsManager;
import com.lorravan.smartdiaper.bt.bleService;
import tw.com.quaravio.smartdiaper.data.ProfileStore;
import tw.com.quaravio.smartdiaper.peripheral.ComfortLevelManager;
import tw.com.quaravio.smartdiaper.peripheral.ConnectionState;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralData;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralManager;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralScanner;
import tw.com.quaravio.smartdiaper.events.StatusForwarder;
import tw.com.quaravio.smartdiaper.events.StatusListener;
import tw.com.quaravio.smartdiaper.events.StatusLevel;
import tw.com.quaravio.smartdiaper.ui.DiaperFragment;
import tw.com.quaravio.smartdiaper.util.AlarmType;
import com.lorravan.smartdiaper.util.Utils;
import com.lorravan.smartdiaper.util.TinyDB;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

public class StatusPageFragment extends DiaperFragment implements SensorCallback {
  /**
   * Created in `onCreate` with this fragment as its target; `refreshSensor` and the RxBus handler
   * pass sensor data through it.
   */
  StatusListener presenter;

  @BindView(R.id.sensor_name)
  TextView sensorName;
  @BindView(R.id.sensor_status)
  ImageView sensorStatus;
  @BindView(R.id.battery_status_icon)
  ImageView batteryStatusIcon;
  @BindView(R.id.battery_text)
  TextView batteryText;

  @BindView(R.id.status_face_img)
  ImageView statusFace;
  @BindView(R.id.txt_last_soilage_time_message)
  TextView txtLastSoilageTimeMessage;

  @BindView(R.id.temperature_value)
  TextView temperatureValue;
  @BindView(R.id.humidity_value)
  TextView humidityValue;

  @BindView(R.id.btn_change_dianer)
  Button changeDiaperButton;
  @BindView(R.id.btn_too_early)
  Button tooEarlyButton;
  @BindView(R.id.sensor_connect_txt)
  TextView sensorConnectText;

  /**
   * Set when a sensor reports a rebaseline count of 0 and cleared once the readjust alert is
   * broadcast, so that alert goes out at most once per count-0-to-2 sequence.
   */
  boolean displayAdjustSensorPopup = false;
  /**
   * 0 shows Celsius; any other value makes `onSensorAvailable` convert readings to Fahrenheit. It
   * is read once in the constructor and read again when a setting-change broadcast names the
   * temperature unit.
   */
  int temperatureUnit = 0;

  /**
   * The sensor this page shows. `setSensor` sets it, `onCreate` reloads it by UUID if it is still
   * null, and the receiver replaces it with each rebuilt `PeripheralData`.
   */
  private PeripheralData sensor;
  private Unbinder unbinder;
  /**
   * Subscription to the app-wide RxBus, held so `onDestroyView` can end it once the views it
   * repaints are unbound.
   */
  private rx.Subscription busSubscription;
  private ProfileStore profileStore;

  /**
   * Created anew on each registration in `onResume`, and kept so `onStop` can unregister the same
   * instance.
   */
  StatusPageFragment.StatusReceiver receiver = null;
  /**
   * Guards against double registration and against unregistering a receiver that was never
   * registered.
   */
  Boolean receiverRegistered = false;
  boolean receiving = true;

  private String lowerCaseUuid = ""; // Save value for reuse.
  /**
   * Kept true while the 60-second reconnect countdown started from the face tap is running; it
   * stops a second countdown and is shown in the BLE-Status dialog.
   */
  private boolean reconnecting = false; // reconnecting flag.
  private int longPressCount = 0;  // Used to enable debugMode on BLE-Status long pressed.
  private boolean debugMode = false;   // BLE status verify.

  /**
   * Reads the temperature unit at construction time, so a fragment built by `newInstance` starts
   * with the current unit before any settings broadcast arrives.
   */
  public StatusPageFragment() {
    this.sensor = null;
    this.temperatureUnit =
        SettingsManager.getInstance().getIntSetting(SettingsManager.SettingKey.TemperatureUnitType);
  }

  /**
   * Puts the soilage area back to its idle look: hides the message with its icon, restores the
   * normal change-button background and hides the too-early button.
   */
  private void resetSoilageStatus() {
    if (txtLastSoilageTimeMessage.getVisibility() == View.VISIBLE) {
      txtLastSoilageTimeMessage.setVisibility(View.GONE);
      txtLastSoilageTimeMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
    changeDiaperButton.setBackground(getResources().getDrawable(R.drawable.normal_change_button_bg));
    tooEarlyButton.setVisibility(View.GONE);
  }

  /**
   * Lists the actions the receiver hears. `BLEServiceChangedStatusNotification` is handled in
   * `onReceive` but is not added here.
   */
  private static IntentFilter buildIntentFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(String.valueOf(NotificationType.BLEServiceChangedSensorValueNotification));
    filter.addAction(String.valueOf(NotificationType.SettingChangedNotification));
    filter.addAction(String.valueOf(NotificationType.DisplayDebugStatsResponseNotification));
    return filter;
  }

  /**
   * A temperature of exactly 0 is taken to mean no reading, so the battery shows "---" in gray
   * whatever the percentage is.
   */
  private void updateBattery(int batteryPercentage, double temperature) {
    // For example, battery 62 with temperature 36.5 gives "62%", while battery 62 with temperature
    // 0 gives "---".
    String batteryPercentageText =
        (temperature == 0) ? "---" : String.valueOf(batteryPercentage);

    if (!"---".equals(batteryPercentageText)) {
      batteryPercentageText += "%";
    }

    batteryText.setText(batteryPercentageText);

    // Colour kept only when a connected sensor reports under 15%; every other band and the
    // no-reading case switch to gray.
    int batteryColor = Color.argb(255, 201, 0, 20);
    int connectedBatteryColor = Color.argb(255, 136, 137, 142);     // gray

    int iconRecourse = R.drawable.icon_battery;

    boolean batteryConnected = temperature != 0;
    if (batteryConnected) {
       // Bands are lower-inclusive: 14 uses icon_battery in the first colour, 15 and 44 use
       // icon_battery3, 45 uses icon_battery2, 75 uses icon_battery1, and 100 or more uses
       // icon_battery_100.
       if (batteryPercentage < 15) {
        // low battery
        iconRecourse = R.drawable.icon_battery;
      } else if ((15 <= batteryPercentage) && (batteryPercentage < 45)) {
        iconRecourse = R.drawable.icon_battery3;
        batteryColor = connectedBatteryColor;
      } else if ((45 <= batteryPercentage) && (batteryPercentage < 75)) {
        iconRecourse = R.drawable.icon_battery2;
        batteryColor = connectedBatteryColor;
      } else if ((75 <= batteryPercentage) && (batteryPercentage < 100)) {
        iconRecourse = R.drawable.icon_battery1;
        batteryColor = connectedBatteryColor;
      } else if (100 <= batteryPercentage) {
        // full battery
        iconRecourse = R.drawable.icon_battery_100;
        batteryColor = connectedBatteryColor;
      }
    } else {
      batteryColor = connectedBatteryColor;
    }


    Drawable batteryIconDrawable = getResources().getDrawable(iconRecourse);
    // SRC_ATOP tints only the opaque pixels of the icon, so its shape stays and its colour matches
    // the text.
    batteryIconDrawable.setColorFilter(batteryColor, PorterDuff.Mode.SRC_ATOP);
    batteryStatusIcon.setImageDrawable(batteryIconDrawable);
    batteryText.setTextColor(batteryColor);
  }

  /**
   * `getColor(int, Theme)` exists only from API 23, so older devices fall back to the
   * single-argument form.
   */
  private void setTextColorRes(TextView textView, int colorRes) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      textView.setTextColor(getResources().getColor(colorRes, null));
    } else {
      textView.setTextColor(getResources().getColor(colorRes));
    }
  }

  /**
   * The string resource is a format template with one placeholder that receives the time wrapped
   * in a font tag.
   */
  private void showSoilageTime(String soilageTime) {
    String messageTemplate = getResources().getString(R.string.changed_needed_since_ago);

    // For "01:31" this builds "<font color='#FE5208'>01:31</font>", and `Html.fromHtml` renders it
    // as coloured text inside the sentence.
    String highlightedTime = "<font color='#FE5208'>" + soilageTime + "</font>";
    String message = String.format(messageTemplate, highlightedTime);

    txtLastSoilageTimeMessage.setText(Html.fromHtml(message));

    // The warning icon is attached only when the message goes from hidden to shown, so repeated
    // calls just refresh the text.
    if (txtLastSoilageTimeMessage.getVisibility() == View.GONE) {
      txtLastSoilageTimeMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.face_level_over_message, 0, 0, 0);
      txtLastSoilageTimeMessage.setVisibility(View.VISIBLE);
    }

    changeDiaperButton.setBackground(getResources().getDrawable(R.drawable.high_attention_button_bg));
  }

  /**
   * The UUID goes into the arguments as well as the field, so a fragment recreated by the system,
   * whose field is empty again, can look its sensor up in `onCreate`.
   */
  public static StatusPageFragment newInstance(PeripheralData sensor) {
    StatusPageFragment page = new StatusPageFragment();
    page.setSensor(sensor);
    Bundle args = new Bundle();
    args.putString("UUID", sensor.getUuid());
    page.setArguments(args);
    return page;
  }

  /**
   * `sensorName` is null until ButterKnife binds the views in `onCreateView`, so events that
   * arrive before then do not reach the presenter.
   */
  public void refreshSensor() {
    // Skip until the views are bound
    if (sensorName != null) {
      presenter.onStatusMessage(this.sensor);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflated with a null parent, so the root layout params come from the layout alone and not
    // from `container`.
    View view = inflater.inflate(R.layout.status_page_fragment, null);
    unbinder = ButterKnife.bind(this, view);
    // Paints the page once right after binding. It needs `profileStore` from `onCreate` and a
    // non-null sensor, otherwise it only shows the invalid-sensor toast.
    onSensorAvailable(this.sensor);

    // Every `SharedStateHolder` posted on the bus is forwarded to the presenter; other event types
    // are ignored.
    busSubscription = RxBus.getInstance().getObservable().subscribe(new Action1<Object>() {
      @Override
      public void call(Object o) {
        if (o instanceof SharedStateHolder) {
          SharedStateHolder sharedStateHolder = (SharedStateHolder) o;
          presenter.onStatusMessage(sharedStateHolder.getState());
        }
      }
    });

    return view;
  }

  /**
   * Throws if the sensor is still null, that is, before `setSensor` or the lookup in `onCreate`.
   */
  public String getSensorUuid() {
    return sensor.getUuid();
  }

  /**
   * Runs before `onCreateView`, so the presenter and store exist by the time the first paint uses
   * them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    presenter = new StatusForwarder(this);
    profileStore = ProfileStore.getInstance();
    // Only a fragment recreated without `setSensor` has a null sensor here. It then relies on the
    // "UUID" argument written by `newInstance`.
    if (sensor == null) {
      sensor = profileStore.getSensorByUuid(getArguments().getString("UUID"));
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Set up BLE-Status debug.
    ImageView statusFaceImg = view.findViewById(R.id.status_face_img);
    // The long press does anything only in demo mode. It asks, by broadcast, for debug stats of
    // this sensor, and the reply arrives as `DisplayDebugStatsResponseNotification` in the
    // receiver.
    statusFaceImg.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (true == SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.DemoMode)) {
          Log.d("StatusPageFragment", "onLongClick");
          PeripheralsManager peripheralsManager = PeripheralsManager.getInstance();
          // Sends the request only when the peripherals manager holds a peripheral whose address
          // equals this sensor's UUID.
          PeripheralManager peripheral = peripheralsManager.getPeripheralByAddress(sensor.getUuid());
          if (peripheral != null) {
            Log.d("StatusPageFragment", "onLongClick: ");
            Intent intent = new Intent(String.valueOf(NotificationType.DisplayDebugStatsRequestNotification));
            intent.putExtra("UUID", sensor.getUuid());
            getActivity().sendBroadcast(intent);
          }
          Log.d("StatusPageFragment", "onLongClick");
        }
        return true;
      }
    });

    ImageView imgSensorStatus = view.findViewById(R.id.sensor_status);
    // Every long press increments the counter and nothing resets it, so after the third press
    // every later long press opens the dialog again, and `debugMode` stays on for this fragment.
    imgSensorStatus.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // Debug mode turns on from the third long press.
        longPressCount++;
        if (longPressCount > 2) {
          debugMode = true;
          // The dialog body joins the log record stored in TinyDB, the scanner's connection states
          // and the reconnect flag, one after another.
          String logContent = new TinyDB(DiaperApplication.getInstance().getAppContext()).getString("tinydb_log_record") + "\n";
          logContent = logContent + PeripheralScanner.getInstance().getConnectionStates();
          logContent = logContent + "Reconnecting: " + reconnecting;
          if (!logContent.equals("")) {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("BLE-Status")
                .setContentText(logContent)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                  @Override
                  public void onClick(SweetAlertDialog sDialog) {
                    sDialog.cancel();
                  }
                })
                .show();
          }
        }
        return true;
      }
    });

    // A tap on the face tries to bring back a disconnected sensor. It resets the scanner's scan
    // count and, unless a countdown is already running, waits 60 seconds before calling
    // `connect()` directly. The toasts appear only in debug mode.
    statusFaceImg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Stays true only if the loop meets no disconnected match and no connecting or connected
        // peripheral; only then is the "no device info" toast shown.
        boolean isToastDisplayed = true;
        String nameText = sensorName.getText().toString();

        for (PeripheralManager peripheral : PeripheralsManager.getInstance().getPeripherals()) {
          // A disconnected peripheral counts as this page's sensor if its name equals the
          // displayed name or its MAC address matches the cached lower-case UUID. The displayed
          // name includes the short address in demo mode, so there the UUID match is the one that
          // applies.
          if (peripheral.getConnectionState().equals(ConnectionState.Disconnected)) {
            // To make sure sensor's name is correct.
            if (nameText.equals(peripheral.name) || lowerCaseUuid.equals(peripheral.macAddress.toLowerCase())) {
              try {
                // Resets the scanner's scan count to 0 before the countdown starts.
                PeripheralScanner.getInstance().resetScanTimes(0);
                if (debugMode) {
                  Toast.makeText(DiaperApplication.getInstance(), "開始掃描 >> " + nameText, Toast.LENGTH_SHORT).show();
                }
                if (!reconnecting) {
                  // 60000 ms in steps of 1000 ms: each tick keeps `reconnecting` true, and after
                  // about 60 s `onFinish` clears it and connects.
                  new CountDownTimer(60000, 1000) {
                    public void onTick(long millisUntilFinished) {
                      reconnecting = true;
                    }

                    // Runs on the main thread once the countdown ends. Any exception from
                    // `connect()` is only logged, so a failed attempt leaves `reconnecting` false
                    // and a later tap can start a new countdown.
                    public void onFinish() {
                      try {
                        reconnecting = false;
                        peripheral.connect();
                        if (debugMode) {
                          Toast.makeText(DiaperApplication.getInstance(), "直接連線 >> " + nameText, Toast.LENGTH_SHORT).show();
                        }
                      } catch (Exception ex) {
                        Log.i("rxbleclientsingleton", "直接連線 >> " + nameText + ", " + ex.toString());
                      }
                    }
                  }.start();
                }
              } catch (Exception ex) {
                Log.i("StatusPageFragment", "RxBleConnect-Exception" + ex.toString());
                if (debugMode) {
                  Toast.makeText(getActivity(), "RxBleConnect-Exception!", Toast.LENGTH_SHORT).show();
                }
              }
              isToastDisplayed = false;
              break;
            }
          } else if (peripheral.getConnectionState().equals(ConnectionState.Connecting)) {
            if (debugMode) {
              Toast.makeText(DiaperApplication.getInstance(), "連線中...", Toast.LENGTH_SHORT).show();
            }
            isToastDisplayed = false;
          } else if (peripheral.getConnectionState().equals(ConnectionState.Connected)) {
            if (debugMode) {
              Toast.makeText(DiaperApplication.getInstance(), "已連線", Toast.LENGTH_SHORT).show();
            }
            isToastDisplayed = false;
          }
        }

        if (isToastDisplayed) {
          if (debugMode) {
            Toast.makeText(DiaperApplication.getInstance(), "未取得裝置資訊!", Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
  }

  /**
   * Repaints all bound views from one sensor snapshot. It is called from `onCreateView` and from
   * the presenter path, and must run only after the views are bound.
   */
  @Override
  public void onSensorAvailable(PeripheralData data) {

    if (data == null) {
      Toast.makeText(DiaperApplication.getInstance(), "onUpdateData: Invalid Sensor", Toast.LENGTH_LONG).show();
    } else {

      // Cached for the face-tap handler, which matches peripherals by lower-case MAC address.
      lowerCaseUuid = data.getUuid().toLowerCase();
      profileStore.getSensorByUuid(data.getUuid());
      int statusFaceResource = R.drawable.face_level_zero;
      sensorConnectText.setVisibility(View.GONE);
      // Hidden first; the soilage or gathering branches below may show it again, so each repaint
      // starts from a known state.
      txtLastSoilageTimeMessage.setVisibility(View.GONE);
      // The battery is painted from the snapshot here and painted again as "---" in gray further
      // down if the sensor turns out not to be connected.
      updateBattery(data.getBattery(), data.getTemperature());
      int textColor = R.color.level_0;

      // Starts from level 0 with face zero, and each known level picks a text colour and face. RED
      // and OVER share a colour but use different faces.
      switch (StatusLevel.fromValue(data.getLevel())) {
        case BLUE:                   // Temperature < offset
          textColor = R.color.level_1;
          statusFaceResource = R.drawable.face_level_one;
          break;
        case GREEN:                   // Normal condition
          textColor = R.color.level_2;
          statusFaceResource = R.drawable.face_level_two;
          break;
        case YELLOW:            // Fair condition
          textColor = R.color.level_3;
          statusFaceResource = R.drawable.face_level_three;
          break;
        case RED:           // Poor condition
          textColor = R.color.level_4;
          statusFaceResource = R.drawable.face_level_four;
          break;
        case OVER:          // Over the threshold
          textColor = R.color.level_4;
          statusFaceResource = R.drawable.face_level_over;
          break;
      }

      // `new Date(0)` marks "never soiled"; any other time shows the elapsed time and the
      // high-attention button.
      if (!data.getLastSoilageTime().equals(new Date(0))) {
        // Calculate how long since the last soilage
        Date now = data.getLastSoilageTime();
        now = new Date();
        long delta = now.getTime() - data.getLastSoilageTime().getTime();
        // Despite its name, `mins` holds elapsed seconds plus 60 at this point. Example: delta
        // 5,400,000 ms gives 5400 + 60 = 5460.
        int mins = (int) (delta / 1000) + (60);
        // Continuing the example: 5460 / 3600 = 1 hour.
        int hrs = mins / 3600;
        // Then (5460 % 3600) / 60 = 1860 / 60 = 31, so the label reads "01:31".
        mins = (mins % 3600) / 60;
        String lastPressed = String.format("%02d", hrs) + ":" + String.format("%02d", mins);
        showSoilageTime(lastPressed);
      } else {
        resetSoilageStatus();
      }

      // In demo mode the name carries the short form of the address, which helps tell several
      // sensors apart.
      if (true == SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.DemoMode)) {
        sensorName.setText(data.getName() + " (" + PeripheralManager.shortAddress(data.getUuid()) + ")");
      } else {
        sensorName.setText(data.getName());
      }

      // Show the readings only while the sensor is connected
      if (ConnectionState.Connected.getLabel().equals(data.getState().getLabel())) {

        // Until the sensor reports that its threshold is reached, the page shows a gathering or
        // retrying message in gray with face one, in place of the level colours picked above.
        if (!data.isThresholdReached()) {

          Log.d("StatusPageFragment", "onUpdateData: sensor.getRebaselineCount() = " + data.getRebaselineCount() + " and displayAdjustSensorPopup =" + displayAdjustSensorPopup);
          String gatheringMessage = getString(R.string.gathering_ndata);
          txtLastSoilageTimeMessage.setText(gatheringMessage);

          // A rebaseline count of 0 arms the readjust alert; it is sent later only when the count
          // reaches exactly 2.
          if (data.getRebaselineCount() == 0) {
            // show the Readjustment alert, if sensor has been added/restarted new
            displayAdjustSensorPopup = true;
          }
          // Captured for the broadcast below; `getContext()` can return null if the fragment is
          // detached.
          final Context context = this.getContext();

          // If sensor is being reset; display retry message
          if (data.getRebaselineCount() >= 1) {
            // Counts of 1 or more replace the gathering text with the retry text.
            String retryMsg = getString(R.string.retrying_data);
            txtLastSoilageTimeMessage.setText(retryMsg);
          }

          // Show readings if Testing Mode is enabled
          if (debugMode) {
            // In debug mode the humidity sample count and average humidity from the matching
            // peripheral are appended after the message. The append is posted to the UI thread, so
            // it lands after the text set in this call.
            String uuid = data.getUuid().toLowerCase();
            for (PeripheralManager peripheral : PeripheralsManager.getInstance().getPeripherals()) {
              if (peripheral.macAddress.toLowerCase().equals(uuid)) {
                final ComfortLevelManager comfortLevelManager = peripheral.getSensorData();
                if (comfortLevelManager != null) {
                  getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      txtLastSoilageTimeMessage.append("...... " + comfortLevelManager.getHumidityCount() + "(" + comfortLevelManager.getAverageHumidity() + ")");
                    }
                  });
                }
              }
            }
          }

          // Example: a sensor seen at count 0 arms the flag; when count 2 arrives, one
          // `READJUST_SENSOR` alert is broadcast and the flag is cleared. A page that never saw
          // count 0 sends nothing.
          if ((data.getRebaselineCount() == 2) && displayAdjustSensorPopup) {
            displayAdjustSensorPopup = false;

            Intent intent = new Intent(String.valueOf(NotificationType.DisplayAlertNotification));
            intent.putExtra("TYPE", "READJUST_SENSOR");
            intent.putExtra("UUID", data.getUuid());
            intent.putExtra("NAME", data.getName());
            context.sendBroadcast(intent);
          }

          // The gathering message drops the warning icon that `showSoilageTime` may have attached,
          // then is made visible.
          txtLastSoilageTimeMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
          txtLastSoilageTimeMessage.setVisibility(View.VISIBLE);
          statusFaceResource = R.drawable.face_level_one;
          textColor = R.color.content_gray;
        }

        sensorStatus.setImageResource(R.drawable.bluetooth);

        // Celsius by default; the unit field switches to Fahrenheit.
        String temperatureDegreeUnit = "\u2103";        // Centigrade
        double convertedTemperature = data.getTemperature();

        if (temperatureUnit != 0) {
          // For example, 36.5 °C becomes 36.5 × 9 / 5 + 32 = 97.7 °F.
          convertedTemperature = convertedTemperature * 9 / 5 + 32;
          temperatureDegreeUnit = "\u2109";           // Fahrenheit
        }

        // The zero check uses the raw reading, so 0 °C shows as "--.-" even in Fahrenheit. Other
        // values use two decimals, such as "97.70".
        String temperature =
            (data.getTemperature() == 0) ? "--.-" : String.format("%.2f", convertedTemperature);
        temperatureValue.setText(temperature + temperatureDegreeUnit);
        setTextColorRes(temperatureValue, textColor);

        // Humidity is shown as-is with two decimals, and 0 is treated as no reading.
        String humidity =
            (data.getHumidity() == 0) ? "--.-" : String.format("%.2f", data.getHumidity());
        humidityValue.setText(humidity + "%");
        setTextColorRes(humidityValue, textColor);
      } else {
        // When not connected, all readings and the battery go to the level-0 placeholder look,
        // whatever the snapshot holds.
        temperatureValue.setText("--.-");
        humidityValue.setText("--.-");
        setTextColorRes(temperatureValue, R.color.level_0);
        setTextColorRes(humidityValue, R.color.level_0);

        batteryText.setText("---");
        setTextColorRes(batteryText, R.color.level_0);

        // Overrides the battery painted earlier in this call with a gray icon, because readings
        // from a disconnected sensor are not shown.
        Drawable batteryIconDrawable = getResources().getDrawable(R.drawable.icon_battery);
        int batteryColor = Color.GRAY;

        batteryIconDrawable.setColorFilter(batteryColor, PorterDuff.Mode.SRC_ATOP);
        batteryStatusIcon.setImageDrawable(batteryIconDrawable);

        sensorStatus.setImageResource(R.drawable.bluetooth_h);
        statusFaceResource = R.drawable.face_level_zero;
        sensorConnectText.setVisibility(View.VISIBLE);
        // Shows the connection state's own label, such as the connecting or disconnected text,
        // under the sensor.
        sensorConnectText.setText(data.getState().getLabel());
      }

      // Set last, because the connected, gathering and disconnected branches above may each have
      // replaced the face chosen from the level.
      statusFace.setImageResource(statusFaceResource);


    }

  }


  /**
   * On "yes" the dialog broadcasts `AlertTooEarlyNotification` with this sensor's UUID and thanks
   * the user; "no" only closes it.
   */
  void showTooEarlyDialog(final Context context) {
    String titleText = getString(R.string.too_early_question_title);
    String messageText = getString(R.string.too_early_question_text);

    String cancelText = getString(R.string.no);
    String confirmText = getString(R.string.yes);

    final String thanksText = getString(R.string.thanks_for_letting_us_know);

    SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
    dialog.setTitleText(titleText)
        .setContentText(messageText)
        .setCustomImage(R.drawable.icon_sensitivity)
        .setCancelText(cancelText)
        .setConfirmText(confirmText)
        .showCancelButton(true)
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override
          public void onClick(SweetAlertDialog sDialog) {
            sDialog.cancel();

            // Only the UUID is sent; the receivers of this action decide what to do with it.
            Intent intent = new Intent(String.valueOf(NotificationType.AlertTooEarlyNotification));
            intent.putExtra("UUID", sensor.getUuid());
            context.sendBroadcast(intent);

            Toast.makeText(context, thanksText, Toast.LENGTH_SHORT).show();
          }
        })
        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override
          public void onClick(SweetAlertDialog sDialog) {
            sDialog.cancel();
          }
        }).show();
  }

  /**
   * Must be called before the fragment is created, or `onCreate` falls back to the "UUID"
   * argument.
   */
  public void setSensor(PeripheralData sensor) {

    this.sensor = sensor;
  }

  /**
   * Ends the bus subscription before unbinding, so no later event reaches views that are unbound.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    busSubscription.unsubscribe();
    unbinder.unbind();
  }

  /**
   * Two confirmations are needed: "Change" opens the finish prompt, and only "Finish" sends the
   * change and threshold-reset broadcasts and cancels the three reminder alarms.
   */
  @OnClick(R.id.btn_change_dianer)
  public void onChangeDiaper(View view) {
    final Context context = view.getContext();

    final String finishDiaperTitleText = getString(R.string.finish_diaper_change);
    final String finishDiaperMessageText = getString(R.string.place_diaper_on_baby_nplace_sensor_on_diaper_nthen_press_finish);
    final String finishDiaperCancelText = getString(R.string.Cancel);
    final String finishDiaperConfirmText = getString(R.string.Finish);

    SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
    dialog.setTitleText(getString(R.string.change_diaper))
        .setContentText("")
        .setCancelText(getString(R.string.Cancel))
        .setConfirmText(getString(R.string.Change))
        .showCancelButton(true)
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override
          public void onClick(SweetAlertDialog sDialog) {
            sDialog.cancel();

            new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText(finishDiaperTitleText)
                .setContentText(finishDiaperMessageText)
                .setCustomImage(R.drawable.icon_finish)
                .setCancelText(finishDiaperCancelText)
                .setConfirmText(finishDiaperConfirmText)
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                  @Override
                  public void onClick(SweetAlertDialog sDialog) {
                    sDialog.cancel();

                    // Two separate broadcasts carry the same UUID: one records the diaper change,
                    // the other asks for this sensor's threshold to be reset.
                    Intent diaperChangeNotificationIntent = new Intent(String.valueOf(NotificationType.DiaperChangeNotification));
                    diaperChangeNotificationIntent.putExtra("UUID", sensor.getUuid());
                    context.sendBroadcast(diaperChangeNotificationIntent);

                    Intent resetIntent = new Intent(String.valueOf(NotificationType.PeripheralsResetThresholdNotification));
                    resetIntent.putExtra("UUID", sensor.getUuid());
                    context.sendBroadcast(resetIntent);

                    // Cancels each of the three wet-diaper reminder alarm codes for this sensor,
                    // so none of them fires after the change.
                    bleService.cancelWetDiaperAlarm(sensor.getUuid(), AlarmType.DiaperAlarmReminder1.getCode());
                    bleService.cancelWetDiaperAlarm(sensor.getUuid(), AlarmType.DiaperAlarmReminder2.getCode());
                    bleService.cancelWetDiaperAlarm(sensor.getUuid(), AlarmType.DiaperAlarmReminder3.getCode());

                  }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                  @Override
                  public void onClick(SweetAlertDialog sDialog) {
                    sDialog.cancel();
                  }
                }).show();
          }
        })
        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override
          public void onClick(SweetAlertDialog sDialog) {
            sDialog.cancel();
          }
        })
        .show();
  }

  @OnClick(R.id.btn_too_early)
  public void onTooEarly(View view) {
    Context context = view.getContext();
    showTooEarlyDialog(context);
  }


  /**
   * Registers on the activity's base context only if not already registered. Unregistering happens
   * in `onStop`, so a page that is only paused keeps receiving.
   */
  @Override
  public void onResume() {
    super.onResume();

    if (!receiverRegistered) {
      receiver = new StatusReceiver();
      // From API 33 the receiver is registered as not exported, so broadcasts from other apps are
      // not delivered to it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getActivity().getBaseContext().registerReceiver(receiver, StatusPageFragment.buildIntentFilter(),
            Context.RECEIVER_NOT_EXPORTED);
      } else {
        getActivity().getBaseContext().registerReceiver(receiver, StatusPageFragment.buildIntentFilter());
      }
      receiverRegistered = true;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Unregisters before `super.onStop()` and clears the flag, so the next `onResume` creates and
   * registers a fresh receiver.
   */
  @Override
  public void onStop() {
    if (receiverRegistered) {
      getActivity().getBaseContext().unregisterReceiver(receiver);
      receiverRegistered = false;
    }
    super.onStop();
  }

  /**
   * Handles three kinds of broadcast. A temperature-unit setting change applies to every page,
   * while sensor broadcasts are dropped unless their UUID matches this page's sensor, ignoring
   * case. Matching updates go into the profile store and trigger a repaint.
   */
  private class StatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      // Starts true; everything below runs only while it is true.
      if (receiving) {
        if (String.valueOf(NotificationType.SettingChangedNotification).equals(intent.getAction())) {
          synchronized (this) {
            String id = intent.getStringExtra("ID");
            intent.getIntExtra("TYPE", 0);

            // Only a change to the temperature unit matters here. The new unit is re-read from the
            // settings and the page repainted, with no UUID filtering.
            if (id.equals(String.valueOf(SettingsManager.SettingKey.TemperatureUnitType))) {
              temperatureUnit =
                  SettingsManager.getInstance().getIntSetting(SettingsManager.SettingKey.TemperatureUnitType);
              refreshSensor();
            }
          }
        } else {
          // Cancel the event, if uuid is not my target diaper sensor device.
          String uuid = intent.getStringExtra("UUID");
          // Sensor broadcasts without a UUID are ignored.
          if (uuid == null) {
            return;
          }
          // A null sensor makes the comparison throw, and the broadcast is then dropped as well.
          try {
            String my_uuid = uuid.toLowerCase();
            if (!my_uuid.equals(sensor.getUuid().toLowerCase())) {
              return;
            }
          } catch (Exception ex) {
            return;
          }

          // Answer to the debug-stats request sent by the face long press; the stats text is shown
          // in a dialog titled with the UUID.
          if (String.valueOf(NotificationType.DisplayDebugStatsResponseNotification).equals(intent.getAction())) {
            synchronized (this) {
              Log.d("StatusPageFragment", "onReceive: received DisplayDebugStatsResponseNotification");
              String stats = intent.getStringExtra("MSG");
              final String title = uuid;

              Context parentContext = getView().getContext();
              new SweetAlertDialog(parentContext, SweetAlertDialog.NORMAL_TYPE)
                  .setTitleText(title)
                  .setContentText(stats)
                  .showCancelButton(false)
                  .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                      sDialog.cancel();
                    }
                  })
                  .show();
            }
          }

          // Connection-status update: the sensor is rebuilt from the stored record, or a new one
          // if none exists, with profile fields and state taken from the extras. Missing int
          // extras become 0.
          if (String.valueOf(NotificationType.BLEServiceChangedStatusNotification).equals(intent.getAction())) {
            synchronized (this) {
              String stateLabel = intent.getStringExtra("CONNECTION_STATE");
              ConnectionState connectionState = ConnectionState.fromLabel(stateLabel);

              ProfileStore profileStore = ProfileStore.getInstance();
              PeripheralData p = profileStore.getSensorByUuid(uuid);

              // A sensor that is not yet in the store is created from the broadcast's UUID and
              // name.
              if (p == null) {
                p = new PeripheralData(uuid, intent.getStringExtra("NAME"));
              }

              p.setName(intent.getStringExtra("NAME"));
              p.setSex(intent.getStringExtra("GENDER"));
              p.setAge(intent.getIntExtra("AGE", 0));
              p.setOriginalAge(intent.getIntExtra("ORIGINAL_AGE", 0));

              // The age timestamp is applied only when present, so an existing value survives a
              // broadcast without it.
              Object obj = intent.getSerializableExtra("AGE_SET_TIMESTAMP");
              if (obj != null) {
                Date d = (Date) intent.getSerializableExtra("AGE_SET_TIMESTAMP");
                p.setAgeSetAt(d);
              }

              p.setThresholdWeight(intent.getIntExtra("THRESHOLD_WEIGHT", 0));
              p.setState(connectionState);
              // The page shows the rebuilt data even when the store update below is skipped.
              sensor = p;

              // When the app is installed, only save for the connected device
              if (DiaperApplication.isAppInstalled()) {
                // Once the app is installed, the record is saved and the page repainted only if
                // `Utils.checkDeviceConnected` approves this UUID.
                if (Utils.checkDeviceConnected(getActivity(), sensor.getUuid().toLowerCase())) {
                  profileStore.addOrUpdate(p);
                  refreshSensor();
                }
              } else {
                profileStore.addOrUpdate(p);
                refreshSensor();
              }
            }
          } else if (String.valueOf(NotificationType.BLEServiceChangedSensorValueNotification).equals(intent.getAction())) {
            // Sensor-value update: rewrites readings, profile, soilage time, threshold flag,
            // rebaseline count and state from the extras, then always saves and repaints.
            synchronized (this) {
              ProfileStore profileStore = ProfileStore.getInstance();
              PeripheralData p = profileStore.getSensorByUuid(uuid);

              if (p == null) {
                p = new PeripheralData(uuid, intent.getStringExtra("NAME"));
              }

              p.setName(intent.getStringExtra("NAME"));
              // Missing extras fall back to 0, and `onSensorAvailable` shows a reading of 0 as no
              // reading.
              p.setTemperature(intent.getFloatExtra("TEMPERATURE", 0));
              p.setHumidity(intent.getFloatExtra("HUMIDITY", 0));
              p.setLevel(intent.getIntExtra("COMFORT_STATE", 0));
              p.setBattery(intent.getIntExtra("BATTERY_PERCENTAGE", 0));

              p.setSex(intent.getStringExtra("GENDER"));
              p.setAge(intent.getIntExtra("AGE", 0));
              p.setOriginalAge(intent.getIntExtra("ORIGINAL_AGE", 0));
              p.setThresholdWeight(intent.getIntExtra("THRESHOLD_WEIGHT", 0));

              // Unlike the status branch, the timestamp is written even when the extra is absent,
              // which sets it to null.
              Date timeStamp = (Date) intent.getSerializableExtra("AGE_SET_TIMESTAMP");
              p.setAgeSetAt(timeStamp);

              Date lastSoilageTime = (Date) intent.getSerializableExtra("LAST_SOILAGE");
              p.setLastSoilageTime(lastSoilageTime);

              String stateLabel = intent.getStringExtra("CONNECTION_STATE");
              p.setThresholdReached(intent.getBooleanExtra("THRESHOLD_REACHED", false));
              p.setRebaselineCount(intent.getIntExtra("REBASELINE_COUNT", 0));
              // The state is looked up from its label, matching how `onSensorAvailable` compares
              // connection states by label.
              p.setState(ConnectionState.fromLabel(stateLabel));

              sensor = p;

              profileStore.addOrUpdate(p);
              refreshSensor();
            }
          } else {
            Log.i("MainActivity", "Received Intent!!!" + intent.toString());
          }
        }
      }
    }
  }

  /**
   * Sorts status pages by when their sensors were added, oldest first. Every element must be a
   * `StatusPageFragment` with a non-null sensor, or the cast or the date lookup throws.
   */
  public static final Comparator<Object> DATE_ORDER = new Comparator<Object>() {
    @Override
    public int compare(Object o1, Object o2) {
      StatusPageFragment f_1 = (StatusPageFragment) o1;
      StatusPageFragment f_2 = (StatusPageFragment) o2;

      // Never returns 0: equal dates give 1, so pages with the same added time keep no defined
      // order. For example, added at 10:00 versus 11:00 gives -1, putting the 10:00 page first.
      return (f_1.sensor.getAddedAt().before(f_2.sensor.getAddedAt())) ? -1 : 1;
    }
  };
}
