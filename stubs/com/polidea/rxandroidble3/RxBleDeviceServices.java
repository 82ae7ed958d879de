// SKELETON (to be replaced): RxAndroidBle replacement, discovered services.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import io.reactivex.rxjava3.core.Single;

public class RxBleDeviceServices {
    public Single<BluetoothGattCharacteristic> getCharacteristic(UUID characteristicUuid) {
        throw new UnsupportedOperationException();
    }
}
