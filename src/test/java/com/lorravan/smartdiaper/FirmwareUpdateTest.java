/*
 * Serves an encrypted firmware zip from the test's firmware directory and registers it in the
 * firmware_updates table. It then pairs a sensor with an older app version and runs the update
 * check twice by hand. The first check must download the file and record it in
 * fwdownload.properties. The second must put the sensor into DFU mode and start DfuService with a
 * decrypted copy of the zip. The finally block removes the table row and the served file whether
 * or not the assertions pass, so later runs start without them.
 */
package com.lorravan.smartdiaper;

import static com.lorravan.smartdiaper.ParseRest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import com.lorravan.smartdiaper.bt.firmware.DfuService;
import com.lorravan.smartdiaper.bt.firmware.FirmwareUpdateKickoffManager;
import com.lorravan.smartdiaper.sim.SimulatedSensor;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 14, the firmware update, up to the start of DfuService: the Nordic transfer itself needs a
 * sensor with a real bootloader.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FirmwareUpdateTest {

  @Test
  public void aNewerFirmwareIsDownloadedDecryptedAndHandedToDfuServiceOnceTheSensorIsInDfuMode() throws Exception {
    // A Nordic DFU zip, padded to whole AES blocks, encrypted the way cryp reads it: base64 of
    // 12 bytes, the IV and the cipher text, with the key the sd library hands out.
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("manifest.json"));
      out.write("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}".getBytes());
      out.putNextEntry(new ZipEntry("app.bin"));
      out.write(new byte[] {1, 2, 3, 4});
      out.putNextEntry(new ZipEntry("app.dat"));
      out.write(new byte[] {5, 6});
    }
    // The decrypted copy the app writes is compared with this padded form, trailing zero bytes
    // included.
    byte[] plain = FirmwareFile.padded(zip.toByteArray());
    byte[] encrypted = Base64.encode(FirmwareFile.raw(zip.toByteArray()), Base64.DEFAULT);
    // Newer than the sensor's app version Jv3.4, of the same type (J, HOME).
    String name = "SD" + Long.toHexString(System.nanoTime()) + "_Jv3.7.zip";
    Path served = Paths.get(ParseRest.setting("FIRMWARE_DIR"), name);
    Files.write(served, encrypted);
    // A row for every sensor: a sensor-specific key is not found again once the sensor is in DFU mode.
    String url = "http://127.0.0.1:" + ParseRest.setting("HTTP_PORT") + "/fw/" + name;
    // The returned value is the row's id, which the DELETE in the finally block uses.
    String row = ParseRest.create("firmware_updates", new JSONObject().put("sensor_uuid", "").put("firmware_url", url));
    try {
      ActivityController<MainActivity> main = Pairing.launch();
      SimulatedSensor sensor = new SimulatedSensor("C0:FF:EE:00:14:F1");
      // The bytes 'J', 'v', 3, 4 make the sensor's app version Jv3.4, older than the 3.7 in the
      // file name.
      sensor.appVersion = new byte[] {'J', 'v', 3, 4};
      Pairing.pair(main, sensor, "Amy");
      Application app = RuntimeEnvironment.getApplication();
      // The download is expected under the served file's name in the app's files directory, next
      // to the index file.
      File local = new File(app.getFilesDir(), name);
      File index = new File(app.getFilesDir(), "fwdownload.properties");

      // The periodic check: the manager's 900 s java.util.Timer task posts this call to the main
      // thread; the test makes it there itself instead of waiting 15 minutes. First, the download.
      FirmwareUpdateKickoffManager.performUpdateCheckForAllPeripherals();
      // await repeats the check until it holds; the index's _LOCAL entry must name exactly this
      // local path.
      assertTrue(await(() -> local.exists() && index.exists() && local.getPath().equals(entry(index, "_LOCAL"))));
      // The index keeps the URL it was downloaded from, written before the file.
      assertEquals(url, entry(index, "_REMOTE"));
      // The downloaded file is kept still encrypted and base64 encoded, byte for byte as served.
      assertArrayEquals(encrypted, Files.readAllBytes(local.toPath()));
      assertEquals("Download complete.", ShadowToast.getTextOfLatestToast());

      // The next check finds the newer file: the sensor goes into DFU mode, comes back as
      // SmartDiaperOTA-14F1 with the DFU service, and the app hands the decrypted zip on.
      FirmwareUpdateKickoffManager.performUpdateCheckForAllPeripherals();
      // The app's periodic scan runs on a java.util.Timer (real time): sleeps and looper time alternate.
      Intent dfu = null;
      // At most 150 rounds of a 200 ms real sleep and one second of looper time: about 30 s of
      // wall-clock time and 150 s of looper time for the sensor to come back in DFU mode.
      for (int i = 0; i < 150 && dfu == null; i++) {
        Thread.sleep(200);
        Pairing.idleFor(1);
        // getNextStartedService removes each started-service intent as it returns it, so every
        // round looks at a new one or at null.
        dfu = shadowOf(app).getNextStartedService();
        if (dfu != null && !dfu.getComponent().getClassName().equals(DfuService.class.getName())) {
          dfu = null; // its bleService, started again
        }
      }
      assertNotNull(dfu);
      assertTrue(sensor.dfu && sensor.isConnected());
      assertEquals(sensor.mac, dfu.getStringExtra(DfuService.EXTRA_DEVICE_ADDRESS));
      assertEquals("Amy", dfu.getStringExtra(DfuService.EXTRA_DEVICE_NAME));
      assertEquals(DfuService.MIME_TYPE_ZIP, dfu.getStringExtra(DfuService.EXTRA_FILE_MIME_TYPE));
      assertEquals(DfuService.TYPE_APPLICATION, dfu.getIntExtra(DfuService.EXTRA_FILE_TYPE, 0));
      // The decrypted zip is written next to the download, with ".unencrypted.zip" added to its
      // path.
      assertEquals(local + ".unencrypted.zip", dfu.getStringExtra(DfuService.EXTRA_FILE_PATH));
      assertArrayEquals(plain, Files.readAllBytes(Paths.get(local + ".unencrypted.zip")));
    } finally {
      ParseRest.call("DELETE", "classes/firmware_updates/" + row, null);
      Files.delete(served);
    }
  }

  /** An entry of the app's index of downloads; "_LOCAL" names the downloaded file for every sensor. */
  private static String entry(File index, String key) throws Exception {
    // The index is read fresh on each call, so entries written after an earlier read are seen.
    Properties entries = new Properties();
    try (FileInputStream in = new FileInputStream(index)) {
      entries.load(in);
    }
    return entries.getProperty(key);
  }
}
