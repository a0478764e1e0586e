// Stand-in for the sensor (the BLE device worn in the diaper): a simulated one that Robolectric's
// Bluetooth shadows let the app find (a scan result named SmartDiaper-<last 4 hex of its address>),
// connect to and talk to over the UART service of reference/external.md §4. It answers the unique
// id request with its address, the firmware version requests with its versions, the data-rate
// request with a report of its humidity, temperature and battery every that many seconds of the
// main looper's clock, and the DFU request by coming back in DFU mode ("OTA" name, DFU service).
package com.lorravan.smartdiaper.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public class SimulatedSensor {

  static final UUID UART = UUID.fromString("F8C00001-159F-11E6-92F5-0002A5D5C51B");
  static final UUID TX = UUID.fromString("F8C00002-159F-11E6-92F5-0002A5D5C51B");
  static final UUID RX = UUID.fromString("F8C00003-159F-11E6-92F5-0002A5D5C51B");
  static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  static final UUID DFU = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");

  /** Its Bluetooth address, upper case, e.g. "C0:FF:EE:00:A1:B2". */
  public final String mac;
  public float humidity = 50f;
  public float temperature = 36.5f;
  /** Raw battery ADC reading (853 is 3.0 V, 81 %). */
  public int battery = 853;
  public byte[] appVersion = {'v', 1, 2};
  public byte[] bootloaderVersion = {'v', 1, 0};
  /** Report period asked for by the last data-rate request, in seconds (0: none yet). */
  public int period;
  /** True once the app asked it into DFU mode. */
  public boolean dfu;
  /** Every frame the app wrote, in order. */
  public final List<byte[]> requests = new ArrayList<>();

  private final BluetoothDevice device;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable report = new Runnable() {
    @Override
    public void run() {
      send(frame(0x81, int32(Math.round(temperature * 100)), int32(Math.round(humidity * 1000)),
          new byte[] {(byte) (battery >> 8), (byte) battery}));
      handler.postDelayed(this, period * 1000L);
    }
  };
  private boolean present = true;
  private ScanResult advert;
  private BluetoothGatt gatt;
  private BluetoothGattCallback app;
  private BluetoothGattCharacteristic rx;

  /** Switches on and advertises. */
  public SimulatedSensor(String mac) {
    this.mac = mac;
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    advertise();
  }

  public String name() {
    return "SmartDiaper" + (dfu ? "OTA" : "") + "-" + mac.replace(":", "").substring(8);
  }

  public boolean isConnected() {
    return gatt != null && shadowOf(gatt).isConnected();
  }

  /** Drops the link and goes out of range: no advertising, no connection. */
  public void dropLink() {
    present = false;
    stopAdvertising();
    if (isConnected()) {
      shadowOf(gatt).notifyDisconnection(mac);
    }
  }

  /** Comes back in range: a connection the app still waits for is made, else it advertises. */
  public void comeBack() {
    present = true;
    if (gatt != null && !shadowOf(gatt).isClosed() && !isConnected()) {
      shadowOf(gatt).notifyConnection(mac);
    } else {
      advertise();
    }
  }

  /** Notifies raw bytes on its RX characteristic (e.g. a malformed frame). */
  public void send(byte[] bytes) {
    handler.post(() -> {
      if (isConnected()) {
        app.onCharacteristicChanged(gatt, rx, bytes);
      }
    });
  }

  /** AA, length of id and body, id, body, checksum making length + id + body + checksum 0 mod 256. */
  public static byte[] frame(int id, byte[]... body) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0xAA);
    out.write(0);
    out.write(id);
    for (byte[] part : body) {
      out.write(part, 0, part.length);
    }
    out.write(0);
    byte[] frame = out.toByteArray();
    frame[1] = (byte) (frame.length - 3);
    int sum = 0;
    for (int i = 1; i < frame.length - 1; i++) {
      sum += frame[i];
    }
    frame[frame.length - 1] = (byte) -sum;
    return frame;
  }

  static byte[] int32(int value) {
    return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
  }

  private void advertise() {
    stopAdvertising();
    shadowOf(device).setName(name());
    advert = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
    shadowOf(scanner()).addScanResult(advert);
    for (ScanCallback callback : shadowOf(scanner()).getScanCallbacks()) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
    }
  }

  private void stopAdvertising() {
    if (advert != null) {
      Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(scanner()), "scanResults");
      results.remove(advert);
      advert = null;
    }
  }

  private static BluetoothLeScanner scanner() {
    return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
  }

  private void onNewGattConnection(BluetoothGatt newGatt) {
    gatt = newGatt;
    ShadowBluetoothGatt link = shadowOf(newGatt);
    app = link.getGattCallback();
    link.setGattCallback(new Link());
    if (dfu) {
      BluetoothGattService service = new BluetoothGattService(DFU, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      service.addCharacteristic(characteristic("00001531-1212-EFDE-1523-785FEABCD123",
          BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
      service.addCharacteristic(characteristic("00001532-1212-EFDE-1523-785FEABCD123",
          BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
      service.addCharacteristic(characteristic("00001534-1212-EFDE-1523-785FEABCD123",
          BluetoothGattCharacteristic.PROPERTY_READ));
      link.addDiscoverableService(service);
    } else {
      BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      uart.addCharacteristic(new BluetoothGattCharacteristic(TX,
          BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
      rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
      rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
          BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
      uart.addCharacteristic(rx);
      link.addDiscoverableService(uart);
      link.allowCharacteristicNotification(rx);
    }
    if (present) {
      stopAdvertising();
      link.notifyConnection(mac);
    }
  }

  private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
    return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
  }

  private void received(byte[] request) {
    requests.add(request);
    if (request.length < 5 || request[0] != (byte) 0xAA) {
      return;
    }
    switch (request[2]) {
      case 0x01:
        period = request[3] & 0xFF;
        handler.removeCallbacks(report);
        if (period > 0) {
          handler.postDelayed(report, period * 1000L);
        }
        break;
      case 0x06:
        byte[] id = new byte[6];
        for (int i = 0; i < 6; i++) {
          id[i] = (byte) Integer.parseInt(mac.substring(3 * i, 3 * i + 2), 16);
        }
        send(frame(0x86, id));
        break;
      case 0x04:
        send(frame(0x84, new byte[] {request[3]}, request[3] == 1 ? appVersion : bootloaderVersion));
        break;
      case 0x03:
        send(frame(0x83, new byte[] {0}));
        handler.postDelayed(() -> {
          dfu = true;
          if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(mac);
          } else {
            advertise();
          }
        }, 100);
        break;
      default:
        break;
    }
  }

  /**
   * The link as the sensor sees it: every callback goes on to the app, the app's writes reach the
   * sensor, and when the link ends the sensor stops reporting and (in range) advertises again.
   */
  private class Link extends BluetoothGattCallback {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      app.onConnectionStateChange(g, status, newState);
      if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        handler.removeCallbacks(report);
        if (present) {
          advertise();
        }
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
      app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
      app.onCharacteristicWrite(g, characteristic, status);
      received(characteristic.getValue().clone());
    }
  }
}
