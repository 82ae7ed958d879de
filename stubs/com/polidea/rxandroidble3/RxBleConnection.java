// SKELETON (to be replaced): RxAndroidBle replacement, connection.
package com.polidea.rxandroidble3;

import java.util.UUID;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

public interface RxBleConnection {
    enum RxBleConnectionState { CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED }

    Single<RxBleDeviceServices> discoverServices();

    Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid);

    Observable<Observable<byte[]>> setupIndication(UUID characteristicUuid);

    Single<byte[]> writeCharacteristic(UUID characteristicUuid, byte[] data);
}
