/*
 * Wraps a platform Bluetooth device with a display name, its last signal strength and a bond flag.
 * Two wrappers count as the same device when their device addresses match.
 */
package com.elvato.plugin.ble;

import android.bluetooth.BluetoothDevice;

public class ExtendedBluetoothDevice implements IExtendedBluetoothDevice {
    public BluetoothDevice device;
    public String name;
    public int rssi;
    public boolean isBonded;

    public ExtendedBluetoothDevice(final BluetoothDevice device, final String name, final int rssi, final boolean isBonded) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.isBonded = isBonded;
    }

    @Override
    public boolean equals(final Object o) {
        // Two wrappers are equal when their devices report the same address string. Any other type
        // falls back to reference identity.
        if (o instanceof ExtendedBluetoothDevice) {
            final ExtendedBluetoothDevice that = (ExtendedBluetoothDevice) o;
            return device.getAddress().equals(that.device.getAddress());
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
        return device;
    }

    public static class AddressComparator {
        public String address;

        @Override
        public boolean equals(final Object o) {
            // Matches a wrapper whose device address equals the address field. That field is
            // dereferenced, so it must be set before comparing.
            if (o instanceof ExtendedBluetoothDevice) {
                final ExtendedBluetoothDevice that = (ExtendedBluetoothDevice) o;
                return address.equals(that.device.getAddress());
            }
            return super.equals(o);
        }
    }
}
