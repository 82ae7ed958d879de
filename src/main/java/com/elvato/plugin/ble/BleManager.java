/*
 * Contract for a device manager that takes callbacks of a chosen callbacks type, connects to a
 * device, disconnects and closes the GATT link.
 */
package com.elvato.plugin.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public interface BleManager<E extends BleManagerCallbacks> {

    void setGattCallbacks(final E callbacks);

    void closeBluetoothGatt();

    void connect(final Context context, final BluetoothDevice device);

    void disconnect();
}
