/*
 * Common view of a scanned device: its platform device and a mutable signal strength.
 */
package com.elvato.plugin.ble;

import android.bluetooth.BluetoothDevice;

public interface IExtendedBluetoothDevice {
    void setRssi(final int rssi);

    int getRssi();

    BluetoothDevice getDevice();
}
