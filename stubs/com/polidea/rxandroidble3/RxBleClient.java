// SKELETON (to be replaced): RxAndroidBle replacement, client.
package com.polidea.rxandroidble3;

import android.content.Context;

import com.polidea.rxandroidble3.scan.ScanFilter;
import com.polidea.rxandroidble3.scan.ScanResult;
import com.polidea.rxandroidble3.scan.ScanSettings;

import io.reactivex.rxjava3.core.Observable;

public abstract class RxBleClient {
    public static RxBleClient create(Context context) {
        throw new UnsupportedOperationException();
    }

    public abstract Observable<ScanResult> scanBleDevices(ScanSettings settings, ScanFilter... filters);
}
