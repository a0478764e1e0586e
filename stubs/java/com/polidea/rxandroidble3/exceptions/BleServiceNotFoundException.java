// Stand-in for RxAndroidBle (RxJava 3 flavour): a GATT service is missing (unchecked; the callers only catch it).
package com.polidea.rxandroidble3.exceptions;

/**
 * Carries no service UUID, unlike RxAndroidBle's.
 */
public class BleServiceNotFoundException extends RuntimeException {
}
