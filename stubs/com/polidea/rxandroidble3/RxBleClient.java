// A replacement for RxAndroidBle (which no registry here serves): the client, scanning over android.bluetooth.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;

import com.polidea.rxandroidble3.scan.ScanFilter;
import com.polidea.rxandroidble3.scan.ScanResult;
import com.polidea.rxandroidble3.scan.ScanSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;

public class RxBleClient {
    private final Context context;
    private final BluetoothAdapter adapter;
    private final Map<String, RxBleDevice> devices = new HashMap<>();

    private RxBleClient(Context context) {
        this.context = context.getApplicationContext();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static RxBleClient create(Context context) {
        return new RxBleClient(context);
    }

    /** Scans with the filters' service UUIDs and the settings' mode; disposing stops the scan. */
    public Observable<ScanResult> scanBleDevices(ScanSettings settings, ScanFilter... filters) {
        return Observable.create(emitter -> {
            BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
            // When Bluetooth is off this stub emits an IllegalStateException, whereas RxAndroidBle
            // emits a BleScanException whose reason is BLUETOOTH_DISABLED.
            if (scanner == null) {
                emitter.onError(new IllegalStateException("Bluetooth is off or has no LE scanner"));
                return;
            }
            List<android.bluetooth.le.ScanFilter> scanFilters = new ArrayList<>();
            for (ScanFilter filter : filters) {
                scanFilters.add(filter.toAndroid());
            }
            ScanCallback callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                    emitter.onNext(new ScanResult(getBleDevice(result.getDevice()), result.getRssi(), result.getScanRecord()));
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A scan failure also ends in an IllegalStateException here, where
                    // RxAndroidBle gives a BleScanException carrying the failure reason.
                    emitter.tryOnError(new IllegalStateException("BLE scan failed, error " + errorCode));
                }
            };
            emitter.setCancellable(() -> {
                if (adapter.isEnabled()) {
                    scanner.stopScan(callback);
                }
            });
            scanner.startScan(scanFilters, settings.toAndroid(), callback);
        });
    }

    /** One RxBleDevice per address, so its connection state is shared by all who hold it. */
    synchronized RxBleDevice getBleDevice(BluetoothDevice device) {
        RxBleDevice bleDevice = devices.get(device.getAddress());
        if (bleDevice == null) {
            bleDevice = new RxBleDevice(context, device);
            devices.put(device.getAddress(), bleDevice);
        }
        return bleDevice;
    }
}
