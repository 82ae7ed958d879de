// SKELETON (to be replaced): RxAndroidBle replacement, scan filter.
package com.polidea.rxandroidble3.scan;

import android.os.ParcelUuid;

public class ScanFilter {
    public static class Builder {
        public Builder setServiceUuid(ParcelUuid uuid) { return this; }

        public ScanFilter build() { return new ScanFilter(); }
    }
}
