// Stand-in for RxAndroidBle (RxJava 3 flavour): a scan filter; only the empty one (match everything) is built.
package com.polidea.rxandroidble3.scan;

public class ScanFilter {

    private ScanFilter() {
    }

    /**
     * Sets no criteria, unlike RxAndroidBle's builder.
     */
    public static class Builder {

        public ScanFilter build() {
            return new ScanFilter();
        }
    }
}
