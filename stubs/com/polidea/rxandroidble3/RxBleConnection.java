// A replacement for RxAndroidBle (which no registry here serves): what a live GATT connection offers.
package com.polidea.rxandroidble3;

import java.util.UUID;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

public interface RxBleConnection {
    enum RxBleConnectionState { CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED }

    /** The services found on the device (discovered once per connection). */
    Single<RxBleDeviceServices> discoverServices();

    /**
     * Enables notifications of the characteristic (locally and in its client configuration
     * descriptor), then emits one Observable of the values it sends.
     */
    Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid);

    /** As setupNotification, with indications. */
    Observable<Observable<byte[]>> setupIndication(UUID characteristicUuid);

    /** Writes the characteristic; succeeds with the bytes once the device confirmed the write. */
    Single<byte[]> writeCharacteristic(UUID characteristicUuid, byte[] data);
}
