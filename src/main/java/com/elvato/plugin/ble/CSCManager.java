/*
 * Drives one GATT connection to a cycling device from connect to close and turns what the device
 * sends into CSCManagerCallbacks calls. Once the callback reports a connection it starts service
 * discovery. Discovery looks up four measurement characteristics, two control points and the
 * battery level, then queues the setup requests. Every GATT operation passes through mRequests:
 * enqueue starts a request only when none is in progress, and each completion callback calls
 * nextRequest, so requests run strictly in queue order. writeDifficulty feeds the same queue
 * later, and closeBluetoothGatt or the disconnected state callback clears the queue together with
 * the FTMS control grant.
 */
package com.elvato.plugin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.elvato.plugin.ElvaToPlugin;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * GATT client of a bike or its sensor: after discovery it enables the measurement notifications and
 * the control point indications, one request at a time as GATT allows, decodes what the device
 * sends into CSCManagerCallbacks calls, and writes the control point for a new difficulty.
 */
public class CSCManager implements BleManager<CSCManagerCallbacks> {
    private static final String TAG = "CSCManager";

    public static final UUID CYCLING_SPEED_AND_CADENCE_SERVICE_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public static final UUID CYCLING_POWER_SERVICE_UUID = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    public static final UUID FTMS_SERVICE_UUID = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb");
    public static final UUID CSC_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A5B-0000-1000-8000-00805f9b34fb");
    public static final UUID CSP_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A63-0000-1000-8000-00805f9b34fb");
    public static final UUID FTMS_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002AD2-0000-1000-8000-00805f9b34fb");
    public static final UUID FTMS_CONTROL_CHARACTERISTIC_UUID = UUID.fromString("00002AD9-0000-1000-8000-00805f9b34fb");
    public static final UUID GC_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("A026E01D-0A7D-4AB3-97FA-F1500F9FEB8B");
    public static final UUID GC_CONTROL_CHARACTERISTIC_UUID = UUID.fromString("A026E037-0A7D-4AB3-97FA-F1500F9FEB8B");

    /**
     * The GC service UUID comes from the parcel UUID that ElvaToPlugin defines, so changing that
     * value changes which service discovery looks for here.
     */
    private static final UUID GC_SERVICE_UUID = ElvaToPlugin.GC_PARCEL_UUID.getUuid();
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The same scale as BikeRxManager.writeDifficulty: a difficulty of 100 is this level. */
    private static final int MAX_RESISTANCE = 1000;
    /** Sizes of the GC measurement fields, in the order of their bits in the two field-flag bytes. */
    private static final int[] GC_FIELD_SIZES = {1, 1, 2, 2, 2, 2, 3, 2, 2, 2, 2, 1, 2, 2, 1, 2};

    /**
     * Set through setGattCallbacks; every GATT callback calls into it without a null check, so it
     * must be set before connect.
     */
    private CSCManagerCallbacks mCallbacks;
    /**
     * Null before connect and after closeBluetoothGatt; while it is null, nextRequest polls
     * nothing from the queue.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Pending GATT requests in the order they were queued, touched only inside the synchronized
     * enqueue, nextRequest and reset.
     */
    private final Queue<Request> mRequests = new LinkedList<>();
    /**
     * True while a started request is waiting for its completion callback; enqueue starts a
     * request itself only when this is false.
     */
    private boolean mRequestInProgress;
    /**
     * Replaced on each service discovery and null when the device lacks the characteristic;
     * writeDifficulty prefers the GC control point over this one.
     */
    private BluetoothGattCharacteristic mFtmsControlCharacteristic;
    private BluetoothGattCharacteristic mGcControlCharacteristic;
    /**
     * Set only from a Request Control response indication and cleared by reset; while it is false,
     * writeDifficulty sends nothing to the FTMS control point.
     */
    private boolean mControlGranted;

    /** A descriptor write enabling notifications or indications, a read, or a characteristic write. */
    private static class Request {
        /**
         * Type codes read by nextRequest: ENABLE writes value to the client configuration
         * descriptor, READ ignores value, and WRITE sends value to the characteristic.
         */
        static final int ENABLE = 0;
        static final int READ = 1;
        static final int WRITE = 2;

        final int type;
        final BluetoothGattCharacteristic characteristic;
        final byte[] value;

        Request(final int type, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    @Override
    public void setGattCallbacks(final CSCManagerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void connect(final Context context, final BluetoothDevice device) {
        Log.d(TAG, "connect to " + device.getAddress());
        // Passing false for autoConnect asks for a direct connection; the returned handle replaces
        // mBluetoothGatt, and mGattCallback receives every later event.
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
    }

    @Override
    public void disconnect() {
        // Only asks for a disconnection; the handle stays open until closeBluetoothGatt, and the
        // disconnected state callback is what resets the queue.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    @Override
    public void closeBluetoothGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Nulling the handle stops nextRequest from starting queued requests on a closed
            // connection.
            mBluetoothGatt = null;
        }
        // reset runs even when there was no handle, so the queue and the grant are cleared in
        // every case.
        reset();
    }

    /**
     * Clears the state tied to one connection; it is called from closeBluetoothGatt and from the
     * disconnected state callback.
     */
    private synchronized void reset() {
        mRequests.clear();
        mRequestInProgress = false;
        mControlGranted = false;
    }

    /** Writes a new difficulty to the GC control point, or to the FTMS one once control is granted. */
    public void writeDifficulty(final int value) {
        // Scales 0 to 100 onto 0 to MAX_RESISTANCE with integer division: 50 gives 500, 100 gives
        // 1000, and 33 gives 330.
        final int level = MAX_RESISTANCE * value / 100;
        Log.d(TAG, "write difficulty " + value + "->" + level);
        // When both control points exist, only the GC one is written. When neither is usable, or
        // FTMS control has not been granted yet, the call does nothing.
        if (mGcControlCharacteristic != null) {
            // The level goes out little-endian after opcode 0x19, so 500 (0x01F4) is sent as 0x19,
            // 0xF4, 0x01. Unlike the FTMS branch, this one does not check a grant flag.
            enqueue(new Request(Request.WRITE, mGcControlCharacteristic, new byte[]{0x19, (byte) level, (byte) (level >> 8)}));
        } else if (mFtmsControlCharacteristic != null && mControlGranted) {
            // Set Indoor Bike Simulation Parameters: wind speed 0, grade (0.01 %), rolling and wind resistance 0
            enqueue(new Request(Request.WRITE, mFtmsControlCharacteristic, new byte[]{0x11, 0, 0, (byte) level, (byte) (level >> 8), 0, 0}));
        }
    }

    /**
     * Being synchronized with nextRequest, a request queued from a caller's thread and one started
     * from a GATT callback never touch the queue at the same time. A request queued while another
     * is running waits for that request's callback.
     */
    private synchronized void enqueue(final Request request) {
        mRequests.add(request);
        if (!mRequestInProgress) {
            nextRequest();
        }
    }

    /** Starts the next request; the callback of each started one starts the one after it. */
    private synchronized void nextRequest() {
        // Polls only while a handle exists. Otherwise the queue keeps its requests but the
        // in-progress flag drops, so the next enqueue tries again.
        final Request request = mBluetoothGatt == null ? null : mRequests.poll();
        // An empty queue ends the chain here: the flag becomes false, and the next enqueue
        // restarts the chain.
        mRequestInProgress = request != null;
        if (request == null) {
            return;
        }
        final BluetoothGattCharacteristic characteristic = request.characteristic;
        final boolean started;
        if (request.type == Request.ENABLE) {
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            // The && chain stops at the first failure. The descriptor is written only after local
            // notification is enabled, the descriptor exists and it accepted the value; a missing
            // client configuration descriptor counts as not started.
            started = mBluetoothGatt.setCharacteristicNotification(characteristic, true) && descriptor != null
                    && descriptor.setValue(request.value) && mBluetoothGatt.writeDescriptor(descriptor);
        } else if (request.type == Request.READ) {
            started = mBluetoothGatt.readCharacteristic(characteristic);
        } else {
            // The value is stored on the characteristic object just before the write, because
            // writeCharacteristic sends whatever value the characteristic currently holds.
            characteristic.setValue(request.value);
            started = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        // A request that never started will get no callback, so the chain continues directly from
        // here; a run of failing requests recurses once per request until one starts or the queue
        // is empty.
        if (!started) {
            Log.w(TAG, "request " + request.type + " on " + characteristic.getUuid() + " not started");
            nextRequest();
        }
    }

    /**
     * Returns null when either the service or the characteristic is missing from the discovered
     * database.
     */
    private static BluetoothGattCharacteristic find(final BluetoothGatt gatt, final UUID service, final UUID characteristic) {
        final BluetoothGattService gattService = gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            Log.d(TAG, "connection state " + newState + " status " + status);
            // A failed status is only reported: on this path neither reset nor the connected or
            // disconnected callback runs.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("Error on connection state change", status);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                mCallbacks.onDeviceConnected();
                // Discovery starts only after the connected callback, and its result arrives in
                // onServicesDiscovered below.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // reset runs before the callback, so the queue is already empty when listeners
                // learn of the disconnection.
                reset();
                mCallbacks.onDeviceDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("Error on discovering services", status);
                return;
            }
            // The array order fixes the order in which notifications are enabled: speed and
            // cadence, power, Indoor Bike Data, then GC.
            final BluetoothGattCharacteristic[] measurements = {
                    find(gatt, CYCLING_SPEED_AND_CADENCE_SERVICE_UUID, CSC_MEASUREMENT_CHARACTERISTIC_UUID),
                    find(gatt, CYCLING_POWER_SERVICE_UUID, CSP_MEASUREMENT_CHARACTERISTIC_UUID),
                    find(gatt, FTMS_SERVICE_UUID, FTMS_MEASUREMENT_CHARACTERISTIC_UUID),
                    find(gatt, GC_SERVICE_UUID, GC_MEASUREMENT_CHARACTERISTIC_UUID)};
            // Both control points are stored again on every discovery, replacing any earlier ones,
            // even with null.
            mFtmsControlCharacteristic = find(gatt, FTMS_SERVICE_UUID, FTMS_CONTROL_CHARACTERISTIC_UUID);
            mGcControlCharacteristic = find(gatt, GC_SERVICE_UUID, GC_CONTROL_CHARACTERISTIC_UUID);
            final BluetoothGattCharacteristic battery = find(gatt, BATTERY_SERVICE_UUID, BATTERY_LEVEL_CHARACTERISTIC_UUID);

            boolean supported = false;
            for (BluetoothGattCharacteristic measurement : measurements) {
                // Any one of the four measurement characteristics is enough; the control points
                // and the battery are optional.
                supported |= measurement != null;
            }
            if (!supported) {
                mCallbacks.onDeviceNotSupported();
                return;
            }
            // Listeners hear about the services before any request is queued. The first enqueue
            // below starts at once, and the rest wait for callbacks.
            mCallbacks.onServicesDiscovered(battery != null);
            for (BluetoothGattCharacteristic measurement : measurements) {
                if (measurement != null) {
                    enqueue(new Request(Request.ENABLE, measurement, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
                }
            }
            if (mFtmsControlCharacteristic != null) {
                // Indications are enabled before the Request Control write so that the response
                // indication can arrive, and the queue keeps this order.
                enqueue(new Request(Request.ENABLE, mFtmsControlCharacteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
                // Request Control; the response indication tells whether it is granted
                enqueue(new Request(Request.WRITE, mFtmsControlCharacteristic, new byte[]{0x00}));
            }
            if (mGcControlCharacteristic != null) {
                // No write follows for the GC point, because onDescriptorWrite treats a successful
                // write of this descriptor as the grant.
                enqueue(new Request(Request.ENABLE, mGcControlCharacteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
            }
            if (battery != null) {
                // The battery read is queued last, after all notification setup; a null value is
                // fine because READ ignores it.
                enqueue(new Request(Request.READ, battery, null));
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            Log.d(TAG, "descriptor written for " + descriptor.getCharacteristic().getUuid() + " status " + status);
            // The descriptor's characteristic is compared by identity with the stored GC control
            // point, so only that descriptor's write reports a grant, and a failed write reports
            // nothing.
            if (status == BluetoothGatt.GATT_SUCCESS && descriptor.getCharacteristic() == mGcControlCharacteristic) {
                // the GC control point needs no request: control is granted once it indicates
                mCallbacks.onGcControlGranted(true);
            }
            // Called whatever the status is, so a failed descriptor write still lets the queue
            // move on.
            nextRequest();
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && BATTERY_LEVEL_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                // The level is the first byte read as unsigned: a byte of 0x55 gives 85.
                mCallbacks.onBatteryValueReceived(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            }
            // Reads other than the battery, and failed reads, still advance the queue.
            nextRequest();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            Log.d(TAG, "written " + characteristic.getUuid() + " status " + status);
            // Difficulty writes and the Request Control write both end here; their status is only
            // logged.
            nextRequest();
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Notifications and indications are not queued requests, so this method never calls
            // nextRequest.
            final UUID uuid = characteristic.getUuid();
            if (CSC_MEASUREMENT_CHARACTERISTIC_UUID.equals(uuid)) {
                decodeCscMeasurement(characteristic);
            } else if (CSP_MEASUREMENT_CHARACTERISTIC_UUID.equals(uuid)) {
                decodePowerMeasurement(characteristic);
            } else if (FTMS_MEASUREMENT_CHARACTERISTIC_UUID.equals(uuid)) {
                decodeIndoorBikeData(characteristic);
            } else if (GC_MEASUREMENT_CHARACTERISTIC_UUID.equals(uuid)) {
                decodeGcMeasurement(characteristic);
            } else if (FTMS_CONTROL_CHARACTERISTIC_UUID.equals(uuid)) {
                final byte[] value = characteristic.getValue();
                // Response Code (0x80) to Request Control (0x00): result 0x01 is success
                if (value.length >= 3 && value[0] == (byte) 0x80 && value[1] == 0x00) {
                    // A value of {0x80, 0x00, 0x01} grants control, and {0x80, 0x00, 0x03} sets
                    // the grant to false. Responses to other opcodes, such as the 0x11 difficulty
                    // write, fail the value[1] == 0x00 test and leave the grant unchanged.
                    mControlGranted = value[2] == 0x01;
                    mCallbacks.onFTMSControlGranted(mControlGranted);
                }
            }
        }
    };

    /** CSC Measurement: flags, then wheel (uint32 revolutions, uint16 time) and crank (uint16, uint16) data. */
    private void decodeCscMeasurement(final BluetoothGattCharacteristic characteristic) {
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // With flags 0x03, the wheel data fill bytes 1 to 6 and the crank data bytes 7 to 10. With
        // flags 0x02 alone, the crank data start at byte 1.
        int offset = 1;
        if ((flags & 0x01) > 0) {
            final int wheelRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset);
            final int lastWheelEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 4);
            offset += 6;
            mCallbacks.onWheelMeasurementReceived(wheelRevolutions, lastWheelEventTime);
        }
        if ((flags & 0x02) > 0) {
            final int crankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            final int lastCrankEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2);
            // a speed and cadence sensor measures no power
            mCallbacks.onCrankMeasurementReceived(crankRevolutions, lastCrankEventTime, -1);
        }
    }

    /** Cycling Power Measurement: flags (uint16), power (sint16), optional fields, crank data when flag 0x20. */
    private void decodePowerMeasurement(final BluetoothGattCharacteristic characteristic) {
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        // Power is read before the flags are checked, but it is reported only together with crank
        // data: without flag 0x20 no callback is made.
        final int power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
        // Skips the optional fields that come before the crank data; with flags 0x21, the crank
        // data start at byte 5.
        int offset = 4;
        if ((flags & 0x01) > 0) offset += 1; // pedal power balance
        if ((flags & 0x04) > 0) offset += 2; // accumulated torque
        if ((flags & 0x10) > 0) offset += 6; // wheel revolution data
        if ((flags & 0x20) > 0) {
            final int crankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            final int lastCrankEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2);
            mCallbacks.onCrankMeasurementReceived(crankRevolutions, lastCrankEventTime, power);
        }
    }

    /** Indoor Bike Data: flags (uint16), then speed, cadence, distance and power as the flags say; -1 when absent. */
    private void decodeIndoorBikeData(final BluetoothGattCharacteristic characteristic) {
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        int offset = 2;
        int speed = -1, cadence = -1, distance = -1, power = -1;
        // Bit 0 is inverted, so speed is present when it is clear. Flags 0x0044 put speed at bytes
        // 2 to 3, cadence at 4 to 5 and power at 6 to 7.
        if ((flags & 0x01) == 0) { // "more data" clear: instantaneous speed, 0.01 km/h
            speed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
        }
        if ((flags & 0x02) > 0) offset += 2; // average speed
        if ((flags & 0x04) > 0) { // instantaneous cadence, 0.5 rpm
            cadence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
        }
        if ((flags & 0x08) > 0) offset += 2; // average cadence
        if ((flags & 0x10) > 0) { // total distance, uint24 in m
            // Builds the 24-bit value from a low uint16 and a high byte: bytes 0x10, 0x27, 0x01
            // give 0x2710 + 0x10000 = 75536.
            distance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset)
                    + (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 2) << 16);
            offset += 3;
        }
        if ((flags & 0x20) > 0) offset += 2; // resistance level
        if ((flags & 0x40) > 0) { // instantaneous power, W
            power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
        }
        // Values are passed raw, in the units the comments above name, and any field that was not
        // flagged stays -1.
        mCallbacks.onFtmsDataReceived(speed, cadence, distance, power);
    }

    /**
     * GC measurement, laid out as BikeRxManager reads it: flags, two optional bytes of field flags,
     * optional bytes and times, then the flagged fields of GC_FIELD_SIZES; speed (bit 3), cadence
     * (bit 4), horizontal distance (bit 6) and power (bit 12) are passed on, -1 when absent.
     */
    private void decodeGcMeasurement(final BluetoothGattCharacteristic characteristic) {
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int offset = 1;
        int fields = 0;
        // The field flags come from up to two bytes: header flags 0x03 followed by bytes 0x08 and
        // 0x10 give fields 0x1008, which means speed and power.
        if ((flags & 0x01) > 0) fields = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
        if ((flags & 0x02) > 0) fields |= characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++) << 8;
        // Header bits 0x04, 0x08, 0x40 and 0x80 are skipped by their sizes, while 0x10 and 0x20
        // add no bytes here.
        if ((flags & 0x04) > 0) offset += 1;
        if ((flags & 0x08) > 0) offset += 1;
        if ((flags & 0x40) > 0) offset += 2;
        if ((flags & 0x80) > 0) offset += 2;
        int speed = -1, cadence = -1, distance = -1, power = -1;
        // Walks bits 0 to 12 in order and moves past every present field, read or not, by its
        // GC_FIELD_SIZES entry; bits above 12 are never visited. With flags 0x03 and fields
        // 0x1008, the data start at byte 3: speed is read at bytes 3 to 4, then power at 5 to 6.
        for (int bit = 0; bit <= 12; bit++) {
            if ((fields & (1 << bit)) == 0) {
                continue;
            }
            if (bit == 3) {
                speed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            } else if (bit == 4) {
                cadence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            } else if (bit == 6) {
                distance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset)
                        + (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 2) << 16);
            } else if (bit == 12) {
                power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
            }
            offset += GC_FIELD_SIZES[bit];
        }
        // Uses the same callback as Indoor Bike Data, so both sources reach the same broadcast in
        // CSCService.
        mCallbacks.onFtmsDataReceived(speed, cadence, distance, power);
    }
}
