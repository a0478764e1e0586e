package com.lorravan.smartdiaper.util;

/**
 * Reads Android system properties. android.os.SystemProperties is hidden, so it is called by
 * reflection.
 */
public class axz {

    public static String getSystemProperty(String key) throws Exception {
        return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
    }
}
