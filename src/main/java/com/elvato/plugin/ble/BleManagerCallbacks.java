package com.elvato.plugin.ble;

/**
 * Connection-level events of a BleManager; CSCService turns each into a local broadcast.
 */
public interface BleManagerCallbacks {

    void onDeviceConnected();

    void onDeviceDisconnected();

    /**
     * The required services were found.
     *
     * @param optionalServicesFound whether the battery service was found as well
     */
    void onServicesDiscovered(final boolean optionalServicesFound);

    void onDeviceNotSupported();

    void onBatteryValueReceived(final int value);

    void onError(final String message, final int errorCode);
}
