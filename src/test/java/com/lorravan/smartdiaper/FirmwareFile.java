/*
 * Makes, from a plain zip, both the encrypted bytes a served firmware file holds and the padded
 * plain bytes the app is expected to recover from them. Both methods pad the same way, so a test
 * can compare the app's decrypted output with padded().
 */
package com.lorravan.smartdiaper;

import com.lorravan.smartdiaper.util.productinfohelp;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A firmware file as cryp reads it, before base64: 12 bytes, the IV and the AES/CBC cipher text of
 * the zip padded to whole blocks, with the key the sd library hands out.
 */
public final class FirmwareFile {

  /** The zip padded to whole AES blocks: what decryption gives back. */
  public static byte[] padded(byte[] zip) {
    // Arrays.copyOf fills the added bytes with zeros; (length + 15) / 16 * 16 rounds up to a
    // multiple of 16, e.g. 100 bytes become 112 and 112 stay 112.
    return Arrays.copyOf(zip, (zip.length + 15) / 16 * 16);
  }

  public static byte[] raw(byte[] zip) throws Exception {
    // The hex string holds two digits per key byte, so a 32-digit string gives a 16-byte key.
    String hex = new productinfohelp().getKeyHex();
    byte[] key = new byte[hex.length() / 2];
    for (int i = 0; i < key.length; i++) {
      key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    byte[] iv = "0123456789abcdef".getBytes();
    // NoPadding only accepts whole blocks, which is why the zip goes through padded() first.
    Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    // The twelve leading bytes are zeros; the IV and the cipher text follow them.
    file.write(new byte[12]);
    file.write(iv);
    file.write(aes.doFinal(padded(zip)));
    return file.toByteArray();
  }
}
