// SKELETON (to be replaced)
package com.elvato.plugin.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.UUID;

public class CSCManager implements BleManager<CSCManagerCallbacks> {
    public static final UUID CYCLING_SPEED_AND_CADENCE_SERVICE_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public static final UUID CYCLING_POWER_SERVICE_UUID = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    public static final UUID FTMS_SERVICE_UUID = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb");
    public static final UUID CSC_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A5B-0000-1000-8000-00805f9b34fb");
    public static final UUID CSP_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A63-0000-1000-8000-00805f9b34fb");
    public static final UUID FTMS_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002AD2-0000-1000-8000-00805f9b34fb");
    public static final UUID FTMS_CONTROL_CHARACTERISTIC_UUID = UUID.fromString("00002AD9-0000-1000-8000-00805f9b34fb");
    public static final UUID GC_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("A026E01D-0A7D-4AB3-97FA-F1500F9FEB8B");
    public static final UUID GC_CONTROL_CHARACTERISTIC_UUID = UUID.fromString("A026E037-0A7D-4AB3-97FA-F1500F9FEB8B");

    public void setGattCallbacks(CSCManagerCallbacks callbacks) {}

    public void closeBluetoothGatt() {}

    public void connect(Context context, BluetoothDevice device) {}

    public void disconnect() {}
}
