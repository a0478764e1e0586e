/*
 * Feeds UART frames to a PeripheralManager and checks what it keeps, and also checks the request
 * frames the app sends. It keeps readings, battery, firmware version and MAC, plus the comfort
 * level its DiaperComfortLevelManager derives from a humidity baseline. The helpers build state by
 * call order: baseline resets and refills, and level adds one reading and reads the level back.
 */
package com.lorravan.smartdiaper.data.local.model;

import static com.lorravan.smartdiaper.sim.SimulatedSensor.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorravan.smartdiaper.Phone;
import com.lorravan.smartdiaper.bt.UARTMessaging.UARTEnterDFURequestMessageWriter;
import com.lorravan.smartdiaper.bt.UARTMessaging.UARTFirmwareVersionRequestMessageWriter;
import com.lorravan.smartdiaper.bt.UARTMessaging.UARTSensorDataRequestMessageWriter;
import com.lorravan.smartdiaper.bt.UARTMessaging.UARTSensorUniqueIDRequestMessageWriter;
import com.lorravan.smartdiaper.bt.firmware.FirmwareVersionType;
import com.lorravan.smartdiaper.util.SettingsManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The rules under the sensor jobs: UART frames, battery, fixed-method levels, rebaseline. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SensorRulesTest {

  /**
   * Created after demo mode is set; the same address is reused later to read the late/early count
   * back from a new instance.
   */
  private PeripheralManager sensor;

  @Before
  public void bootWithDemoMode() throws Exception {
    Phone.bootApp();
    // No 120 s wall-clock wait after a baseline reset.
    SettingsManager.getInstance().setBooleanProperty(SettingsManager.Settings.DemoMode, true);
    sensor = new PeripheralManager("C0:FF:EE:00:A1:B2");
    sensor.bluetoothName = "SmartDiaper-A1B2";
  }

  @Test
  public void requestFramesCarryLengthIdBodyAndChecksum() throws Exception {
    UARTSensorDataRequestMessageWriter rate = new UARTSensorDataRequestMessageWriter();
    rate.m_periodSeconds = 5;
    assertArrayEquals(bytes(0xAA, 0x02, 0x01, 0x05, 0xF8), rate.writeAndReturnMessage());
    rate.m_periodSeconds = 120;
    // The bytes after 0xAA, checksum included, sum to 0 modulo 256: 0x02 + 0x01 + 0x78 = 0x7B, and
    // 0x7B + 0x85 = 0x100.
    assertArrayEquals(bytes(0xAA, 0x02, 0x01, 0x78, 0x85), rate.writeAndReturnMessage());
    assertArrayEquals(bytes(0xAA, 0x02, 0x06, 0x00, 0xF8), new UARTSensorUniqueIDRequestMessageWriter().writeAndReturnMessage());
    UARTFirmwareVersionRequestMessageWriter version = new UARTFirmwareVersionRequestMessageWriter();
    version.fwType = FirmwareVersionType.BootloaderVersion;
    assertArrayEquals(bytes(0xAA, 0x02, 0x04, 0x02, 0xF8), version.writeAndReturnMessage());
    version.fwType = FirmwareVersionType.AppVersion;
    assertArrayEquals(bytes(0xAA, 0x02, 0x04, 0x01, 0xF9), version.writeAndReturnMessage());
    assertArrayEquals(bytes(0xAA, 0x02, 0x03, 0x00, 0xFB), new UARTEnterDFURequestMessageWriter().writeAndReturnMessage());
  }

  @Test
  public void framesFromTheSensorAreDecodedAndTooShortOnesIgnored() {
    // report sends hundredths and thousandths, so 3650 and 55000 must read back as 36.5 and 55.
    report(36.5f, 55f, 853);
    assertEquals(36.5f, sensor.lastTemperature, 0.001f);
    assertEquals(55f, sensor.lastHumidity, 0.001f);
    assertEquals(3.0, sensor.batteryVoltage, 0.01);
    assertEquals(81, sensor.batteryPercentage);
    sensor.processReceivedMessage(bytes(0xAA, 0x0B, 0x81));
    assertEquals(55f, sensor.lastHumidity, 0.001f);
    // A report whose humidity byte went wrong on the way no longer matches its checksum.
    byte[] corrupt = frame(0x81, int32(3650), int32(60000), bytes(0x03, 0x55));
    // The flipped bit keeps the frame's length, so only the checksum can reject it.
    corrupt[10] ^= 0x10;
    sensor.processReceivedMessage(corrupt);
    assertEquals(55f, sensor.lastHumidity, 0.001f);

    // Out-of-range values are expected to read as 0: a humidity of 2000 gives 0, not a clamped
    // value.
    report(0f, 2000f, 911);
    assertEquals(0f, sensor.lastTemperature, 0f);
    assertEquals(0f, sensor.lastHumidity, 0f);
    assertEquals(100, sensor.batteryPercentage);
    report(36.5f, 55f, 597);
    assertEquals(0, sensor.batteryPercentage);
    // Without the two battery bytes the voltage is expected to drop to 0 rather than keep 3.0.
    sensor.processReceivedMessage(frame(0x81, int32(3650), int32(55000)));
    assertEquals(0.0, sensor.batteryVoltage, 0.0);

    // This body is expected to give "Jv1.2.", the device string FirmwareRulesTest uses.
    sensor.processReceivedMessage(frame(0x84, bytes(1, 'F', 'v', 1, 2)));
    assertEquals("Jv1.2.", sensor.firmwareInfo.getFirmwareVersionString(FirmwareVersionType.AppVersion));
    // The six bytes become the address in lower-case hex, colon separated, in the order sent.
    sensor.processReceivedMessage(frame(0x86, bytes(0xC0, 0xFF, 0xEE, 0x00, 0xA1, 0xB2)));
    assertEquals("c0:ff:ee:00:a1:b2", sensor.macAddress);
  }

  @Test
  public void fixedMethodLevelsArePartsOfTheBaselineShiftedThreePercentPerLateEarlyStep() {
    // With a 70 baseline, level two starts above 77 and by 78, level three above 78 and by 81, and
    // level four above 81 and by 85.
    baseline(70);
    assertEquals(DiaperComfortLevel.LevelOne, level(77));
    assertEquals(DiaperComfortLevel.LevelTwo, level(78));
    assertEquals(DiaperComfortLevel.LevelThree, level(81));
    assertEquals(DiaperComfortLevel.LevelFour, level(85));

    // Too early raises levels 2-4 by 3 %; the count is kept for the sensor.
    sensor.diaperComfortLevelManager.modifyLevelSettingsThresholds(false);
    // A new manager for the same address reads weight 1 back, so the count outlives the instance
    // that set it, and false counts up.
    assertEquals(1, new PeripheralManager("C0:FF:EE:00:A1:B2").diaperComfortLevelManager.getThresholdWeight());
    baseline(70);
    assertEquals(DiaperComfortLevel.LevelOne, level(79));
    assertEquals(DiaperComfortLevel.LevelTwo, level(80));
    // Twice too late: 3 % under the unshifted levels.
    sensor.diaperComfortLevelManager.modifyLevelSettingsThresholds(true);
    sensor.diaperComfortLevelManager.modifyLevelSettingsThresholds(true);
    baseline(70);
    assertEquals(DiaperComfortLevel.LevelThree, level(79));
    // A step that would bring level 4 within 10 % humidity of level 1 is not taken (50 % baseline).
    baseline(50);
    assertEquals(DiaperComfortLevel.LevelTwo, level(56));
  }

  @Test
  public void aBaselineOutOfRangeIsGatheredAgainAndReadingsWaitAfterAResetOutsideDemoMode() {
    DiaperComfortLevelManager comfort = sensor.diaperComfortLevelManager;
    // Ten readings of 85 trigger the range check; the baseline is expected to be discarded, with
    // no readings left counted.
    for (int i = 0; i < 10; i++) {
      report(36.5f, 85f, 853);
    }
    // 120 % of 85 is above 98 %.
    assertEquals(1, comfort.rebaselineCount);
    assertEquals(0, comfort.getHumidityCount());
    baseline(70);
    assertEquals(0, comfort.rebaselineCount);
    assertEquals(true, comfort.baseLineThresholdReached());

    // Outside demo mode a reset starts the wait, so the next reading is not counted.
    SettingsManager.getInstance().setBooleanProperty(SettingsManager.Settings.DemoMode, false);
    comfort.resetThresholdValues();
    report(36.5f, 70f, 853);
    assertEquals(0, comfort.getHumidityCount());
  }

  /** Restarts the baseline and sends the 11 readings it is made of. */
  private void baseline(float humidity) {
    sensor.diaperComfortLevelManager.resetThresholdValues();
    for (int i = 0; i < 11; i++) {
      report(36.5f, humidity, 853);
    }
  }

  private DiaperComfortLevel level(float humidity) {
    report(36.5f, humidity, 853);
    return sensor.diaperComfortLevelManager.currentComfortLevel;
  }

  /**
   * Builds a 0x81 frame: temperature × 100 and humidity × 1000, rounded, as big-endian 32-bit
   * ints, then the battery as two bytes, high first; 36.5, 55 and 853 give 3650, 55000 and 0x03
   * 0x55.
   */
  private void report(float temperature, float humidity, int battery) {
    sensor.processReceivedMessage(frame(0x81, int32(Math.round(temperature * 100)),
        int32(Math.round(humidity * 1000)), bytes(battery >> 8, battery)));
  }

  /**
   * bytes() keeps the low 8 bits of each shift, so 55000 (0x0000D6D8) becomes 00 00 D6 D8.
   */
  private static byte[] int32(int value) {
    return bytes(value >> 24, value >> 16, value >> 8, value);
  }

  private static byte[] bytes(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      bytes[i] = (byte) values[i];
    }
    return bytes;
  }
}
