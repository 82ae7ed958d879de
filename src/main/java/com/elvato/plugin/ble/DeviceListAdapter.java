/*
 * Keeps the list of scanned devices. A device seen again only has its signal strength refreshed
 * instead of being added twice. The list is exposed with one extra leading position that holds no
 * device.
 */
package com.elvato.plugin.ble;

import java.util.ArrayList;

public class DeviceListAdapter {

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_EMPTY = 2;

    private final ArrayList<IExtendedBluetoothDevice> mListValues;
    private final ExtendedBluetoothDevice.AddressComparator mComparator;

    public DeviceListAdapter() {
        mListValues = new ArrayList<>();
        mComparator = new ExtendedBluetoothDevice.AddressComparator();
    }

    public void addOrUpdateDevice(final IExtendedBluetoothDevice device) {
        // indexOf calls the incoming device's equals, so for the extended device classes a match
        // means the same address. On a match only the RSSI is copied, and the stored object stays
        // in place.
        final int position = mListValues.indexOf(device);
        if (position >= 0) {
            mListValues.get(position).setRssi(device.getRssi());
        } else {
            mListValues.add(device);
        }
    }

    public void clearDevices() {
        mListValues.clear();
    }


    public int getCount() {
        // The count is one more than the stored devices because position 0 holds no device.
        return mListValues.size() + 1;
    }


    public Object getItem(final int position) {
        // Positions are shifted by one, so getItem(1) returns the first device and getItem(0)
        // throws IndexOutOfBoundsException.
        return mListValues.get(position - 1);
    }
}
