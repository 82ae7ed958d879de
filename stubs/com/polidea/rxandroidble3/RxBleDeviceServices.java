// A replacement for RxAndroidBle (which no registry here serves): the services a connection discovered.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

import io.reactivex.rxjava3.core.Single;

public class RxBleDeviceServices {
    private final List<BluetoothGattService> services;

    RxBleDeviceServices(List<BluetoothGattService> services) {
        this.services = services;
    }

    /** The first characteristic with this UUID in any service; an error when there is none. */
    public Single<BluetoothGattCharacteristic> getCharacteristic(UUID characteristicUuid) {
        return Single.fromCallable(() -> {
            BluetoothGattCharacteristic characteristic = find(services, characteristicUuid);
            if (characteristic == null) {
                throw new IllegalStateException("Characteristic not found: " + characteristicUuid);
            }
            return characteristic;
        });
    }

    static BluetoothGattCharacteristic find(List<BluetoothGattService> services, UUID characteristicUuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }
}
