// A replacement for RxAndroidBle (which no registry here serves): scan settings, mapped to android.bluetooth.le.ScanSettings.
package com.polidea.rxandroidble3.scan;

public class ScanSettings {
    public static final int SCAN_MODE_BALANCED = android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED;

    /**
     * Only the scan mode is kept; RxAndroidBle's builder also sets callback type, match mode and
     * other options.
     */
    private final int scanMode;

    private ScanSettings(int scanMode) {
        this.scanMode = scanMode;
    }

    public android.bluetooth.le.ScanSettings toAndroid() {
        return new android.bluetooth.le.ScanSettings.Builder().setScanMode(scanMode).build();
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
