// SKELETON (to be replaced): RxAndroidBle replacement, scan result.
package com.polidea.rxandroidble3.scan;

import android.os.ParcelUuid;

import com.polidea.rxandroidble3.RxBleDevice;

import java.util.List;

public interface ScanResult {
    RxBleDevice getBleDevice();

    int getRssi();

    ScanRecord getScanRecord();

    interface ScanRecord {
        List<ParcelUuid> getServiceUuids();
    }
}
