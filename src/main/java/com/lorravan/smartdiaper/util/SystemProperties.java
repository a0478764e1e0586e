/*
 * Looks up get(String) by name on each call and returns its result; any lookup or invocation
 * failure is thrown to the caller.
 */
package com.lorravan.smartdiaper.util;

/**
 * Reads Android system properties. android.os.SystemProperties is hidden, so it is called by
 * reflection.
 */
public class SystemProperties {

    public static String get(String key) throws Exception {
        return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
    }
}
