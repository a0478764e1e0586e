// Stand-in for RxAndroidBle (RxJava 3 flavour): scan settings, the scan mode only.
package com.polidea.rxandroidble3.scan;

/**
 * Holds only a scan mode, copied from the builder at build time and low power unless one is set.
 */
public class ScanSettings {

    public static final int SCAN_MODE_BALANCED = android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED;
    public static final int SCAN_MODE_LOW_LATENCY = android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;

    private final int scanMode;

    private ScanSettings(int scanMode) {
        this.scanMode = scanMode;
    }

    public int getScanMode() {
        return scanMode;
    }

    public static class Builder {

        private int scanMode = android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER;

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(scanMode);
        }
    }
}
