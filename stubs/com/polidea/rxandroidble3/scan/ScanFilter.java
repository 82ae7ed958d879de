// A replacement for RxAndroidBle (which no registry here serves): scan filter, mapped to android.bluetooth.le.ScanFilter.
package com.polidea.rxandroidble3.scan;

import android.os.ParcelUuid;

public class ScanFilter {
    /**
     * Only the service UUID is kept; RxAndroidBle's builder also takes device name, address,
     * service data and manufacturer data filters.
     */
    private final ParcelUuid serviceUuid;

    private ScanFilter(ParcelUuid serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public android.bluetooth.le.ScanFilter toAndroid() {
        return new android.bluetooth.le.ScanFilter.Builder().setServiceUuid(serviceUuid).build();
    }

    public static class Builder {
        private ParcelUuid serviceUuid;

        public Builder setServiceUuid(ParcelUuid uuid) {
            serviceUuid = uuid;
            return this;
        }

        public ScanFilter build() {
            return new ScanFilter(serviceUuid);
        }
    }
}
