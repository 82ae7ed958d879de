/*
 * Reads heart rate from a BLE sensor over the shared connection built by RxBleManager.start. It
 * first discovers services. If the device's advertised service list contains the heart rate UUID,
 * it looks up the Heart Rate Measurement characteristic and subscribes to its notifications. Each
 * notification is decoded through that stored characteristic and the value is passed to
 * ElvaToPlugin. Connection state changes and disconnects are reported to ElvaToPlugin as well.
 */
package com.elvato.plugin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.elvato.plugin.ElvaToPlugin;
import com.polidea.rxandroidble3.RxBleClient;
import com.polidea.rxandroidble3.RxBleConnection;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Arrays;
import java.util.UUID;

/**
 * Heart-rate manager: finds the Heart Rate Measurement characteristic and forwards each reading to
 * ElvaToPlugin.
 */
public class HrRxManager extends RxBleManager {
    private static final String TAG = HrRxManager.class.getSimpleName();

    public HrRxManager(RxBleClient client, RxExtendedBluetoothDevice device) {
        super(client, device);
    }

    public static final UUID HR_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb"); // Heart Rate Measurement characteristic

    @Override
    public Disposable processConnect() {
        // The second flatMapSingle argument delays errors. The type check below uses the service
        // UUIDs advertised at scan time, not the services just discovered.
        return connectionObservable
                .flatMapSingle(RxBleConnection::discoverServices, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rxBleDeviceServices -> {
                    Log.d(TAG, "device connected " + bleDevice.device.getName());
                    Log.d(TAG, "services discovered " + Arrays.toString(bleDevice.serviceUuids.toArray()));
                    // When the heart rate UUID was not advertised, nothing is subscribed and the
                    // link stays open without readings.
                    if (bleDevice.serviceUuids.contains(ElvaToPlugin.HR_PARCEL_UUID)) {
                        connected = true;
                        Log.d(TAG, "type HR");
                        // If the characteristic lookup fails, the base class disconnects and then
                        // calls start again for a fresh connection.
                        compositeDisposable.add(
                                rxBleDeviceServices
                                        .getCharacteristic(HR_MEASUREMENT_CHARACTERISTIC_UUID)
                                        .subscribe(this::onHrFound, e -> onGetCharacteristicError(e, true)));
                    }
                }, this::onConnectionFailure, this::onConnectionFinished);
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        // Runs after the base class has cleared the connected flag.
        ElvaToPlugin.onBleHrDisconnected();
    }

    /**
     * Set when the characteristic is found. Notifications that arrive while it is null are
     * ignored.
     */
    private BluetoothGattCharacteristic hrCharacteristic;

    private void onHrFound(BluetoothGattCharacteristic characteristic) {
        hrCharacteristic = characteristic;
        setupHrNotifications();
    }

    private void setupHrNotifications() {
        // isConnected needs both the flag and the library reporting CONNECTED. Otherwise no
        // notification is set up and onHrConnected is not sent from here.
        if (isConnected()) {
            // setupNotification emits an inner observable, and flattening it delivers each
            // notification's byte array to the handler on the main thread.
            Disposable notificationDisposable = connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupNotification(HR_MEASUREMENT_CHARACTERISTIC_UUID))
                    .flatMap(notificationObservable -> notificationObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onHrMeasureNotificationReceived,
                            this::onNotificationSetupFailure);
            compositeDisposable.add(notificationDisposable);
            ElvaToPlugin.onHrConnected(bleDevice.name);
        }
    }

    private void onHrMeasureNotificationReceived(final byte[] data) {
        if (hrCharacteristic != null) {
            // The bytes are stored in the characteristic so that getIntValue can parse them.
            hrCharacteristic.setValue(data);
            // Check the format
            final int format = (hrCharacteristic.getValue()[0] & 0x01) > 0
                    ? BluetoothGattCharacteristic.FORMAT_UINT16
                    : BluetoothGattCharacteristic.FORMAT_UINT8;
            // Update received data
            onHrMeasurementReceived(hrCharacteristic.getIntValue(format, 1));
        }
    }

    private void onHrMeasurementReceived(final int value) {
        Log.d(TAG, "HR measure received " + value);
        ElvaToPlugin.onHrDataReceived(value);
    }

    @Override
    protected void onConnectionStateChange(RxBleConnection.RxBleConnectionState state) {
        Log.d(TAG, "state change:" + state);
        // ElvaToPlugin can receive onHrConnected both here on CONNECTED and from
        // setupHrNotifications. DISCONNECTED reports the drop and clears the flag.
        switch (state) {
            case CONNECTING:
                break;
            case CONNECTED:
                ElvaToPlugin.onHrConnected(bleDevice.name);
                connected = true;
                break;
            case DISCONNECTING:
                break;
            case DISCONNECTED:
                ElvaToPlugin.onBleHrDisconnected();
                connected = false;
                break;
        }
    }
}
