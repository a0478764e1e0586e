/*
 * Decrypts a file of Base64 text and writes the plain bytes to a second path. decryptZip works in
 * three stages that pass data through local variables: read and split the decoded bytes into IV
 * and cipher text, build the key from hex text and decrypt, then write. Failures in these stages
 * are printed and end in a 0 return, so callers detect failure only by that zero. rot13 supplies
 * the cipher names at runtime.
 */
package com.lorravan.smartdiaper.util;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class cryp {

    /**
     * Returns the byte count written to zipDecrypted, or 0. IO and crypto exceptions are printed,
     * not thrown.
     */
    public static int decryptZip(String zipPrivate, String zipDecrypted) {
        InputStream fis = null;
        byte[] iv = null;
        byte[] cipherText = null;

        try {
            File file = new File(zipPrivate);
            fis = new FileInputStream(file);

            try {
                // Only prints the largest AES key length the runtime allows; a
                // NoSuchAlgorithmException is printed and decryption carries on.
                int maxKeyLen = javax.crypto.Cipher.getMaxAllowedKeyLength("AES");
                System.out.println(maxKeyLen);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Reads the whole file into memory before decoding; text that is not valid Base64
            // throws IllegalArgumentException, which the catch below leaves as a null iv and a 0
            // return.
            final byte[] decodedBase64 =
                    Base64.decode(com.google.common.io.ByteStreams.toByteArray(fis), Base64.DEFAULT);

            // The IV is at bytes 12..27, the cipher text follows it
            iv = Arrays.copyOfRange(decodedBase64, 12, 28);
            // A decoded length under 12 makes the IV copy throw ArrayIndexOutOfBoundsException,
            // and a length of 12 to 27 makes this copy throw IllegalArgumentException; both are
            // caught and the method returns 0.
            cipherText = Arrays.copyOfRange(decodedBase64, 28, decodedBase64.length);

            // Runs after both arrays are assigned, so when the cipher text is empty the exception
            // thrown here is caught while iv and cipherText stay set, and decryption still goes
            // ahead.
            Log.e("tag", "decryptZip: last char" + cipherText[cipherText.length - 1]);
        } catch (IOException | IndexOutOfBoundsException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Now find the keys
        if ((iv == null) || (cipherText == null)) {
            Log.e("", "Zip:  Find data in firmware file failed!");
            return 0;
        }

        byte[] plainText = null;

        // Create a SecretKeySpec key
        List byteList = new ArrayList();

        String keyStr = new productinfohelp().getKeyHex();

        // Reads the key two hex digits at a time, so its length must be even. "0aff" gives 0x0A
        // and 0xFF, and the cast turns 255 into -1.
        for (int i = 0; i < keyStr.length(); i += 2) {
            // Unlike the other stages, nothing here is caught: an odd-length key makes substring
            // throw StringIndexOutOfBoundsException, and a non-hex pair throws
            // NumberFormatException out of decryptZip.
            int  b = Integer.decode("0x" + keyStr.substring(i, (i+2)));

            byteList.add((byte) b);
        }

        // Guava's Bytes.toArray copies the raw list's Byte elements into a byte array in order.
        byte[] keyAsBytes = com.google.common.primitives.Bytes.toArray(byteList);

        IvParameterSpec dcIV = new IvParameterSpec(iv, 0, iv.length);

        // The algorithm and transformation names are kept rot13-encoded and decoded at runtime.
        SecretKeySpec key = new SecretKeySpec(keyAsBytes, rot13("NRF"));
        try {

            // getInstance and init reject an unsupported transformation or a key of unsupported
            // length with GeneralSecurityException subclasses, which the same catch handles.
            Cipher cipher = Cipher.getInstance(rot13("NRF/POP/AbCnqqvat"));
            // A wrong key or corrupt data raises GeneralSecurityException, which leaves plainText
            // null and skips the write.
            cipher.init(Cipher.DECRYPT_MODE, key, dcIV);

            //////////////////////// D E C R Y P T  ////////////////////////
            plainText = cipher.doFinal(cipherText);


        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }


        // We've got the decrypted plaintext, write its contents
        // out to file.
        OutputStream fos = null;
        if (plainText != null) {

            try {
                File newFile = new File(zipDecrypted);
                // An output path that cannot be opened leaves fos null, so the finally block skips
                // its return and the method ends with 0.
                fos = new FileOutputStream(newFile);
                fos.write(plainText);

            } catch (IOException e1) {
                e1.printStackTrace();
                // nothing usable was written: report 0 below
                plainText = new byte[0];
            } finally {
                // The only non-zero return is here, after a successful close; a failed close is
                // printed and falls through to 0 even though the bytes were written.
                if (fos != null) {
                    try {
                        fos.close();
                        Log.d("", "returning length: " + plainText.length);
                        return plainText.length;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        return 0;
    }

    /**
     * Rotates ASCII letters by 13 and keeps everything else. Applying it twice restores the input,
     * and "abc" gives "nop".
     */
    public static String rot13(String input) {
        StringBuilder result = new StringBuilder();
        char c;
        for (int i = 0; i < input.length(); i++) {
            c = input.charAt(i);
            // Splitting at m/M and n/N keeps every result inside the alphabet, so 'z' gives 'm'
            // and 'N' gives 'A'.
            if ((int) c >= 'a' && (int) c <= 'm') c += 13;
            else if ((int) c >= 'A' && (int) c <= 'M') c += 13;
            else if ((int) c >= 'n' && (int) c <= 'z') c -= 13;
            else if ((int) c >= 'N' && (int) c <= 'Z') c -= 13;
            result.append(c);
        }

        return result.toString();
    }

}
