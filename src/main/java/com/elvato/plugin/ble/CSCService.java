/*
 * Runs one BLE session as an Android service. onStartCommand resolves the address and opens a log
 * session, CSCManager does the GATT work, and this class receives its callbacks and turns each one
 * into a local broadcast. Wheel and crank data arrive as raw cumulative counters with event times
 * in 1/1024 s, so the service keeps the previous values of each stream and reports rates only from
 * the second measurement on. Bound clients use CSCBinder to read state, set the difficulty or
 * disconnect, and onDestroy disconnects and closes the GATT handle.
 */
package com.elvato.plugin.ble;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

/**
 * Connects to the device named by EXTRA_DEVICE_ADDRESS through CSCManager and tells what happens
 * in local broadcasts: connection state, services, battery, errors, wheel data (speed in m/s,
 * distance since connecting and total distance in m), crank data (gear ratio, cadence in rpm,
 * power in W, -1 when unknown) and FTMS data (the device's own units).
 */
public class CSCService extends Service implements CSCManagerCallbacks {
    private static final String TAG = "CSCService";

    private static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS";
    private static final String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.EXTRA_LOG_URI";
    private static final String BROADCAST_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE";
    private static final String EXTRA_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE";
    private static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME";
    private static final String BROADCAST_SERVICES_DISCOVERED = "no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED";
    private static final String EXTRA_SERVICE_PRIMARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY";
    private static final String EXTRA_SERVICE_SECONDARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY";
    private static final String BROADCAST_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL";
    private static final String EXTRA_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.EXTRA_BATTERY_LEVEL";
    private static final String BROADCAST_ERROR = "no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE";
    private static final String EXTRA_ERROR_CODE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE";
    private static final String BROADCAST_WHEEL_DATA = "no.nordicsemi.android.nrftoolbox.csc.BROADCAST_WHEEL_DATA";
    private static final String BROADCAST_CRANK_DATA = "no.nordicsemi.android.nrftoolbox.csc.BROADCAST_CRANK_DATA";
    private static final String BROADCAST_FTMS = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_FTMS";
    private static final String EXTRA_SPEED = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_SPEED";
    private static final String EXTRA_DISTANCE = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_DISTANCE";
    private static final String EXTRA_TOTAL_DISTANCE = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_TOTAL_DISTANCE";
    private static final String EXTRA_GEAR_RATIO = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_GEAR_RATIO";
    private static final String EXTRA_CADENCE = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_CADENCE";
    private static final String EXTRA_POWER = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_POWER";
    private static final String EXTRA_DIST = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_DIST";

    /** Wheel circumference in m (a 700x23C tyre). */
    private static final float WHEEL_CIRCUMFERENCE = 2.340f;

    /**
     * Returned from every onBind; its methods read and act on this service's fields.
     */
    private final CSCBinder mBinder = new CSCBinder();
    /**
     * Created in onCreate, which runs before any start or bind, so CSCBinder and onStartCommand
     * can use it.
     */
    private CSCManager mManager;
    /**
     * Replaced on each start command that has an address; the callbacks and onDestroy log into
     * whichever session is current.
     */
    private ILogSession mLogSession;
    private String mDeviceName;
    /**
     * Follows only the connected and disconnected callbacks; errors leave it unchanged.
     */
    private boolean mConnected;

    // Event times count 1/1024 s in 16 bits; -1 until a first measurement came.
    private int mFirstWheelRevolutions;
    /**
     * Revolution count of the previous wheel measurement; the next measurement subtracts it to get
     * the revolutions in the interval.
     */
    private int mLastWheelRevolutions;
    private int mLastWheelEventTime = -1;
    /**
     * Wheel rpm of the latest interval. onCrankMeasurementReceived divides it by the crank cadence
     * to get the gear ratio, so the ratio stays 0 until two wheel measurements have arrived.
     */
    private float mWheelCadence;
    private int mLastCrankRevolutions;
    private int mLastCrankEventTime = -1;

    public class CSCBinder extends Binder {
        public ILogSession getLogSession() {
            return mLogSession;
        }

        public String getDeviceName() {
            return mDeviceName;
        }

        public boolean isConnected() {
            return mConnected;
        }

        public void disconnect() {
            mManager.disconnect();
        }

        /**
         * Passes the 0 to 100 difficulty through unchanged; CSCManager scales it and chooses the
         * control point.
         */
        public void setDifficulty(int value) {
            mManager.writeDifficulty(value);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mManager = new CSCManager();
        mManager.setGattCallbacks(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Without an address there is nothing to connect to, so this start is stopped and not
        // redelivered.
        if (intent == null || !intent.hasExtra(EXTRA_DEVICE_ADDRESS)) {
            Log.e(TAG, "no device address");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        final BluetoothDevice device = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address);
        // The name comes from the device object and can be null when the system knows no name for
        // it.
        mDeviceName = device.getName();
        final Uri logUri = intent.getParcelableExtra(EXTRA_LOG_URI);
        // A log URI from the caller continues that session; otherwise a new session is named after
        // the address and the device name.
        mLogSession = logUri != null ? Logger.openSession(getApplicationContext(), logUri)
                : Logger.newSession(getApplicationContext(), address, mDeviceName);
        Logger.i(mLogSession, "Connecting to " + address);
        mManager.connect(this, device);
        // If the process is killed, the system restarts the service with this same intent, which
        // connects again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Logger.i(mLogSession, "Service destroyed");
        // Disconnection is requested before close, and close then clears the request queue, so no
        // queued write outlives the service.
        mManager.disconnect();
        mManager.closeBluetoothGatt();
        super.onDestroy();
    }

    /**
     * Local broadcasts stay inside this app's process.
     */
    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDeviceConnected() {
        mConnected = true;
        Logger.i(mLogSession, "Connected to " + mDeviceName);
        send(new Intent(BROADCAST_CONNECTION_STATE).putExtra(EXTRA_CONNECTION_STATE, 1).putExtra(EXTRA_DEVICE_NAME, mDeviceName));
    }

    @Override
    public void onDeviceDisconnected() {
        mConnected = false;
        // Forgetting the event times makes the next wheel and crank measurements count as first
        // ones: they rebase the distance and send nothing.
        mLastWheelEventTime = -1;
        mLastCrankEventTime = -1;
        Logger.i(mLogSession, "Disconnected");
        send(new Intent(BROADCAST_CONNECTION_STATE).putExtra(EXTRA_CONNECTION_STATE, 0).putExtra(EXTRA_DEVICE_NAME, mDeviceName));
    }

    @Override
    public void onServicesDiscovered(final boolean optionalServicesFound) {
        // PRIMARY is always true here, and SECONDARY says whether the battery level characteristic
        // was found.
        send(new Intent(BROADCAST_SERVICES_DISCOVERED).putExtra(EXTRA_SERVICE_PRIMARY, true).putExtra(EXTRA_SERVICE_SECONDARY, optionalServicesFound));
    }

    @Override
    public void onDeviceNotSupported() {
        // The same broadcast with both flags false tells listeners that the device has no
        // supported measurement characteristic.
        send(new Intent(BROADCAST_SERVICES_DISCOVERED).putExtra(EXTRA_SERVICE_PRIMARY, false).putExtra(EXTRA_SERVICE_SECONDARY, false));
    }

    @Override
    public void onBatteryValueReceived(final int value) {
        send(new Intent(BROADCAST_BATTERY_LEVEL).putExtra(EXTRA_BATTERY_LEVEL, value));
    }

    @Override
    public void onError(final String message, final int errorCode) {
        // Each error goes both to the log session and to listeners, with the status code from the
        // GATT callback.
        Logger.e(mLogSession, message + " (" + errorCode + ")");
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message).putExtra(EXTRA_ERROR_CODE, errorCode));
    }

    @Override
    public void onWheelMeasurementReceived(final int cumulativeWheelRevolutions, final int lastWheelEventTime) {
        // The first measurement only sets the distance baseline and the previous values; nothing
        // is broadcast for it.
        if (mLastWheelEventTime < 0) {
            mFirstWheelRevolutions = cumulativeWheelRevolutions;
        } else {
            // Masking to 16 bits copes with the event-time rollover: going from 65000 to 1000
            // gives an interval of 1536 ticks, or 1.5 s.
            final int time = (lastWheelEventTime - mLastWheelEventTime) & 0xFFFF;
            final int revolutions = cumulativeWheelRevolutions - mLastWheelRevolutions;
            mWheelCadence = time == 0 ? 0 : revolutions * 60 * 1024f / time;
            // With 3 revolutions in 1536 ticks, speed is 3 * 2.34 * 1024 / 1536 = 4.68 m/s and
            // wheel cadence is 120 rpm; a zero interval gives 0 instead of dividing.
            final float speed = time == 0 ? 0 : revolutions * WHEEL_CIRCUMFERENCE * 1024f / time;
            // The revolution difference is read as unsigned 32 bits before scaling: going from 100
            // to 1100 revolutions gives 1000 * 2.34 = 2340 m.
            final float distance = ((cumulativeWheelRevolutions - mFirstWheelRevolutions) & 0xFFFFFFFFL) * WHEEL_CIRCUMFERENCE;
            final float totalDistance = (cumulativeWheelRevolutions & 0xFFFFFFFFL) * WHEEL_CIRCUMFERENCE;
            send(new Intent(BROADCAST_WHEEL_DATA).putExtra(EXTRA_SPEED, speed).putExtra(EXTRA_DISTANCE, distance)
                    .putExtra(EXTRA_TOTAL_DISTANCE, totalDistance));
        }
        // The previous values are updated on every measurement, the first one included, so each
        // interval starts at the last measurement.
        mLastWheelRevolutions = cumulativeWheelRevolutions;
        mLastWheelEventTime = lastWheelEventTime;
    }

    /** CSCManager passes the measured power as the third value, -1 from a sensor that has none. */
    @Override
    public void onCrankMeasurementReceived(final int cumulativeCrankRevolutions, final int lastCrankEventTime, final int power) {
        // As with the wheel, the first measurement after a start or a disconnection is only
        // stored.
        if (mLastCrankEventTime >= 0) {
            final int time = (lastCrankEventTime - mLastCrankEventTime) & 0xFFFF;
            // Crank revolutions are 16-bit counters, so their difference is masked as well: going
            // from 65535 to 1 gives 2.
            final int revolutions = (cumulativeCrankRevolutions - mLastCrankRevolutions) & 0xFFFF;
            final float cadence = time == 0 ? 0 : revolutions * 60 * 1024f / time;
            // The ratio is wheel rpm over crank rpm, so 240 against 120 gives 2. A zero cadence
            // gives a ratio of 0, and the cadence is truncated to whole rpm for the broadcast.
            final float gearRatio = cadence > 0 ? mWheelCadence / cadence : 0;
            send(new Intent(BROADCAST_CRANK_DATA).putExtra(EXTRA_GEAR_RATIO, gearRatio).putExtra(EXTRA_CADENCE, (int) cadence)
                    .putExtra(EXTRA_POWER, power));
        }
        mLastCrankRevolutions = cumulativeCrankRevolutions;
        mLastCrankEventTime = lastCrankEventTime;
    }

    @Override
    public void onFTMSControlGranted(final boolean isok) {
        // Only logs the result; CSCManager itself keeps the grant that writeDifficulty checks.
        Logger.i(mLogSession, "FTMS control granted: " + isok);
    }

    @Override
    public void onGcControlGranted(final boolean isok) {
        Logger.i(mLogSession, "GC control granted: " + isok);
    }

    /** Speed (0.01 km/h), cadence (0.5 rpm), distance (m) and power (W), -1 when absent. */
    @Override
    public void onFtmsDataReceived(final int speed, final int cadence, final int distance, final int power) {
        // GC measurements arrive here too, so this single broadcast carries both kinds, and absent
        // values stay -1 in the extras.
        send(new Intent(BROADCAST_FTMS).putExtra(EXTRA_SPEED, speed).putExtra(EXTRA_CADENCE, cadence)
                .putExtra(EXTRA_DIST, distance).putExtra(EXTRA_POWER, power));
    }
}
