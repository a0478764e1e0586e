/*
 * Provides two byte helpers: an unsigned widening of one byte and a lowercase, dash-separated hex
 * dump. An empty array gives an empty string, and a null array throws.
 */
package com.lorravan.smartdiaper.util;

public class byteUtils {
    /**
     * Maps negative bytes to 128..255, so -1 becomes 255.
     */
    public static int toUnsignedInt(byte b) { return b & 0xff; }

    /**
     * Gives "0a-ff-" for {0x0A, 0xFF}, trailing dash included.
     */
    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Format each byte as a 2-digit hex value, and add to the builder
            sb.append(String.format("%02x-", b));
        }
        return sb.toString();
    }
}
