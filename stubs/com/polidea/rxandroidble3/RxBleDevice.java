// SKELETON (to be replaced): RxAndroidBle replacement, device.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothDevice;

import io.reactivex.rxjava3.core.Observable;

public interface RxBleDevice {
    String getName();

    String getMacAddress();

    BluetoothDevice getBluetoothDevice();

    Observable<RxBleConnection> establishConnection(boolean autoConnect);

    Observable<RxBleConnection.RxBleConnectionState> observeConnectionStateChanges();

    RxBleConnection.RxBleConnectionState getConnectionState();
}
