/*
 * Wraps an RxAndroidBle device with a name, its RSSI, a bond flag and the service UUIDs advertised
 * at scan time. HrRxManager checks that UUID list to decide whether the device is a heart rate
 * sensor. Two wrappers are equal when their MAC addresses match.
 */
package com.elvato.plugin.ble;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.polidea.rxandroidble3.RxBleDevice;

import java.util.List;

public class RxExtendedBluetoothDevice implements IExtendedBluetoothDevice {
    public RxBleDevice device;
    public String name;
    public int rssi;
    public boolean isBonded;
    /**
     * HrRxManager calls contains on this list, so it must be non-null before connecting.
     */
    public List<ParcelUuid> serviceUuids;

    public RxExtendedBluetoothDevice(final RxBleDevice device, final String name, final int rssi, final boolean isBonded, final List<ParcelUuid> serviceUuids) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.isBonded = isBonded;
        this.serviceUuids = serviceUuids;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof RxExtendedBluetoothDevice) {
            final RxExtendedBluetoothDevice that = (RxExtendedBluetoothDevice) o;
            // Compares MAC address strings. Any other type falls back to reference identity.
            return device.getMacAddress().equals(that.device.getMacAddress());
        }
        return super.equals(o);
    }

    public void setRssi(final int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getDevice() {
        // Returns the platform device underlying the RxAndroidBle device.
        return device.getBluetoothDevice();
    }

    public static class AddressComparator {
        public String address;

        @Override
        public boolean equals(final Object o) {
            if (o instanceof RxExtendedBluetoothDevice) {
                final RxExtendedBluetoothDevice that = (RxExtendedBluetoothDevice) o;
                // Matches a wrapper whose MAC address equals the address field, which must be set
                // first.
                return address.equals(that.device.getMacAddress());
            }
            return super.equals(o);
        }
    }
}
