/*
 * Checks three firmware-update rules by calling them on plain strings and files. It covers how a
 * download's name yields a FirmwareTypes and a major.minor version, and when such a file counts as
 * newer than the version a sensor reported. It also covers how cryp.decryptZip turns a Base64 file
 * of cipher text back into the zip. The decryption test writes one temp file and overwrites it for
 * each failure case, so those cases depend on running in order.
 */
package com.lorravan.smartdiaper.bt.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import com.lorravan.smartdiaper.FirmwareFile;
import com.lorravan.smartdiaper.util.cryp;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FirmwareRulesTest {

  /**
   * Checks all three fields, so a right version under the wrong type still fails.
   */
  private static void assertVersion(FirmwareTypes type, int major, int minor, FirmwareVersion v) {
    assertEquals(type, v.type);
    assertEquals(major, v.major);
    assertEquals(minor, v.minor);
  }

  @Test
  public void versionAndTypeComeFromTheLastVWithoutUnderscoreAndTheFirstCharacterBeforeAV() {
    // 'J' before the v gives HOME and 'Y' gives HOSPITAL; the URL's host and port hold no v, so
    // they do not disturb the parse.
    assertVersion(FirmwareTypes.HOME, 2, 1,
        FirmwareUpdateKickoffManager.getFirmwareVersionFromFilename("http://127.0.0.1:8089/fw/SD_Jv2.1.zip"));
    assertVersion(FirmwareTypes.HOSPITAL, 10, 3,
        FirmwareUpdateKickoffManager.getFirmwareVersionFromFilename("http://127.0.0.1:8089/fw/SD_Yv10.3.zip"));
    // The local copy: the "av" of the package name gives the type, which is no known one.
    assertVersion(FirmwareTypes.EMPTY, 2, 1, FirmwareUpdateKickoffManager.getFirmwareVersionFromFilename(
        "/data/user/0/com.lorravan.smartdiaper/files/SD_Jv2.1.zip"));
    // Without any v the result is EMPTY 0.0, not an exception.
    assertVersion(FirmwareTypes.EMPTY, 0, 0, FirmwareUpdateKickoffManager.getFirmwareVersionFromFilename("SD_J2.1.zip"));
  }

  @Test
  public void newerNeedsTheSameTypeAndAHigherMajorOrTheSameMajorAndAHigherMinor() {
    FirmwareInfo device = new FirmwareInfo();
    // Against J 1.2, a higher minor or major is newer, an equal or lower one is not, and a Y file
    // never is, even at 2.0.
    device.setFirmwareInfo(FirmwareVersionType.AppVersion, "Jv1.2."); // as the sensor's 0x84 reply reads
    assertTrue(FirmwareUpdateKickoffManager.ToDownloadFirmwareIsNewer(device, "/fw/SD_Jv1.3.zip"));
    assertTrue(FirmwareUpdateKickoffManager.ToDownloadFirmwareIsNewer(device, "/fw/SD_Jv2.0.zip"));
    assertFalse(FirmwareUpdateKickoffManager.ToDownloadFirmwareIsNewer(device, "/fw/SD_Jv1.2.zip"));
    assertFalse(FirmwareUpdateKickoffManager.ToDownloadFirmwareIsNewer(device, "/fw/SD_Jv0.9.zip"));
    assertFalse(FirmwareUpdateKickoffManager.ToDownloadFirmwareIsNewer(device, "/fw/SD_Yv2.0.zip"));
  }

  @Test
  public void decryptZipUndoesAesCbcOfTheBase64FileWithTheKeyOfTheSdLibrary() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("manifest.json"));
      out.write("{\"manifest\":{}}".getBytes());
    }
    // padded is what decryptZip should write and raw the cipher text; only raw goes to disk, as
    // Base64 with DEFAULT flags, which wrap lines.
    byte[] plain = FirmwareFile.padded(zip.toByteArray());
    byte[] raw = FirmwareFile.raw(zip.toByteArray());
    File in = File.createTempFile("SD_Jv2.1", ".zip");
    in.deleteOnExit();
    Files.write(in.toPath(), Base64.encode(raw, Base64.DEFAULT));

    File out = new File(in + ".unencrypted.zip");
    out.deleteOnExit();
    // The result is the count of plain bytes written; every failure below gives 0, including
    // /dev/full, where each write fails for lack of space on Linux.
    assertEquals(plain.length, cryp.decryptZip(in.getPath(), out.getPath()));
    assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
    try (ZipInputStream read = new ZipInputStream(Files.newInputStream(out.toPath()))) {
      assertEquals("manifest.json", read.getNextEntry().getName());
    }

    // A full disk: the plain text could not be written, 0.
    assertEquals(0, cryp.decryptZip(in.getPath(), "/dev/full"));

    // A cipher text that is not whole blocks gives 0 and no file.
    Files.write(in.toPath(), Base64.encode(Arrays.copyOf(raw, raw.length + 1), Base64.DEFAULT));
    // A failed decryption must leave no file behind, not even a partial one.
    File bad = new File(in + ".bad.zip");
    assertEquals(0, cryp.decryptZip(in.getPath(), bad.getPath()));
    assertFalse(bad.exists());
    // So does a download cut short before its cipher text.
    Files.write(in.toPath(), Base64.encode(Arrays.copyOf(raw, 20), Base64.DEFAULT));
    assertEquals(0, cryp.decryptZip(in.getPath(), bad.getPath()));
    assertFalse(bad.exists());
  }
}
