// SKELETON (to be replaced): RxAndroidBle replacement, scan settings.
package com.polidea.rxandroidble3.scan;

public class ScanSettings {
    public static final int SCAN_MODE_BALANCED = 1;

    public static class Builder {
        public Builder setScanMode(int scanMode) { return this; }

        public ScanSettings build() { return new ScanSettings(); }
    }
}
