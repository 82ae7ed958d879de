/*
 * Manages a BLE connection to an exercise bike or cycling sensor built on RxAndroidBle: it
 * discovers services, picks one profile (GC, FTMS, cycling power or CSC) from the device's
 * advertised service UUIDs, subscribes to that profile's measurement and control characteristics,
 * and parses each notification into speed, cadence, distance and power for ElvaToPlugin. The
 * control side turns a slope into a resistance value written to the GC or FTMS control
 * characteristic. FTMS control writes are serialized through pendingWrites and writeInProgress, so
 * only one is in flight at a time. The shared flags connected, controlGranted and writeInProgress
 * are reset on disconnect or failure. All notification and write callbacks are observed on the
 * Android main thread.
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
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Extends RxBleManager, which supplies connectionObservable, compositeDisposable, bleDevice,
 * connected and the base connection callbacks used throughout.
 */
public class BikeRxManager extends RxBleManager {
    private static final String TAG = BikeRxManager.class.getSimpleName();
    /**
     * Factor used on the FTMS target-power path: a resistance value of 50 becomes (int)(50 * 0.2)
     * = 10 watts.
     */
    private static final double SLOPE_TO_WATT = 0.2;
    private BluetoothGattCharacteristic cscCharacteristic;
    private BluetoothGattCharacteristic ftmsMeasureCharacteristic;
    private BluetoothGattCharacteristic ftmsControlCharacteristic;
    private BluetoothGattCharacteristic gcMeasureCharacteristic;
    private BluetoothGattCharacteristic gcControlCharacteristic;
    private BluetoothGattCharacteristic powerCharacteristic;
    /**
     * Set true once the bike grants control, or at once for devices whose name passes the prefix
     * check in requestControl; writeDifficulty only uses the FTMS path while it is true.
     */
    public boolean controlGranted = false;
    /**
     * Previous crank revolution count and event time from the sensor; -1 marks "no sample yet", so
     * the first sample only primes them and produces no cadence.
     */
    private int mLastCrankRevolutions = -1;
    private int mLastCrankEventTime = -1;
    /**
     * Last cadence reported to the plugin and the wall-clock time of the last positive cadence,
     * used to send a single zero after the pedals stop.
     */
    private float lastCadence = 0;
    private long lastMotion = -1;
    private float mWheelCadence = -1;
    /**
     * Resistance scale: writeDifficulty maps a slope percentage onto maxRes, so a larger maxRes
     * gives a stronger resistance change for the same slope.
     */
    private int minRes = -1000;
    private int maxRes = 1000;
    private int expectedDiff = -1;
    /**
     * True while an FTMS control write is in flight; further writes wait in pendingWrites until
     * the current one succeeds or fails.
     */
    private boolean writeInProgress = false;
    private final Queue<byte[]> pendingWrites = new ConcurrentLinkedQueue<>();

    public BikeRxManager(RxBleClient client, RxExtendedBluetoothDevice device) {
        super(client, device);
        // Devices whose name passes this prefix check start with the larger 4000 resistance scale
        // instead of 1000.
        if(bleDevice.device != null && bleDevice.device.getName() != null && bleDevice.device.getName().startsWith("")) {
            maxRes = 4000;
        }

    }

    @Override
    public Disposable processConnect() {
        // Discovers services and branches on the advertised service UUIDs in the fixed order GC,
        // FTMS, cycling power, CSC, so a device that advertises several profiles uses only the
        // first match. Measurement lookups pass true and control lookups pass false to
        // onGetCharacteristicError.
        return connectionObservable
                .flatMapSingle(RxBleConnection::discoverServices, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(services -> {
                    Log.d(TAG, "device connected "+bleDevice.device.getName());
                    Log.d(TAG, "services discovered "+ Arrays.toString(bleDevice.serviceUuids.toArray()));
                    // GC branch: both the measurement and the control characteristics are looked
                    // up, and each lookup starts its own subscription once it resolves.
                    if(bleDevice.serviceUuids.contains(ElvaToPlugin.GC_PARCEL_UUID)) {
                        connected = true;
                        Log.d(TAG, "type GC");
                        compositeDisposable.add(services.getCharacteristic(CSCManager.GC_MEASUREMENT_CHARACTERISTIC_UUID)
                                .subscribe(this::onGcMeasureFound, el -> onGetCharacteristicError(el, true)));

                        compositeDisposable.add(services.getCharacteristic(CSCManager.GC_CONTROL_CHARACTERISTIC_UUID)
                                .subscribe(this::onGcControlFound, el -> onGetCharacteristicError(el, false)));
                    } else if(bleDevice.serviceUuids.contains(ElvaToPlugin.FTMS_PARCEL_UUID)) {
                        connected = true;
                        Log.d(TAG, "");
                        compositeDisposable.add(services.getCharacteristic(CSCManager.FTMS_MEASUREMENT_CHARACTERISTIC_UUID)
                                .subscribe(this::onFtmsMeasureFound, el -> onGetCharacteristicError(el, true)));

                        compositeDisposable.add(services.getCharacteristic(CSCManager.FTMS_CONTROL_CHARACTERISTIC_UUID)
                                .subscribe(this::onFtmsControlFound, el -> onGetCharacteristicError(el, false)));
                    } else if(bleDevice.serviceUuids.contains(ElvaToPlugin.CSP_PARCEL_UUID)) {
                        connected = true;
                        Log.d(TAG, "");
                        compositeDisposable.add(services.getCharacteristic(CSCManager.CSP_MEASUREMENT_CHARACTERISTIC_UUID)
                                .subscribe(this::onCycligPowerFound, el -> onGetCharacteristicError(el, true)));
                    } else if(bleDevice.serviceUuids.contains(ElvaToPlugin.CSC_PARCEL_UUID)) {
                        connected = true;
                        Log.d(TAG, "");
                        compositeDisposable.add(services.getCharacteristic(CSCManager.CSC_MEASUREMENT_CHARACTERISTIC_UUID)
                                .subscribe(this::onCscFound, el -> onGetCharacteristicError(el, true)));
                    }
                }, this::onConnectionFailure, this::onConnectionFinished);
    }

    private void onCscFound(BluetoothGattCharacteristic characteristic) {
        cscCharacteristic = characteristic;
        setupCscNotifications();
    }

    private void onGcMeasureFound(BluetoothGattCharacteristic characteristic) {
        gcMeasureCharacteristic = characteristic;
        setupGcMeasureNotifications();
    }

    private void onCycligPowerFound(BluetoothGattCharacteristic characteristic) {
        powerCharacteristic = characteristic;
        setupPowerMeasureNotifications();
    }

    private void onFtmsMeasureFound(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "onFtmsMeasureFound "+characteristic);
        // A null characteristic keeps any earlier one, but notification setup still runs because
        // it subscribes by UUID, not through this field.
        if(characteristic != null) {
            ftmsMeasureCharacteristic = characteristic;
        }
        setupFtmsMeasureNotifications();
    }

    /**
     * Fallback when the device cannot report its resistance range: maxRes is chosen from the
     * device name (4000 or 3200). requireNonNull throws if the name is null.
     */
    private void onResistanceRangeUnavailable(Throwable throwable) {
        Log.d(TAG, "resistance level not available "+throwable);
        if(Objects.requireNonNull(bleDevice.device.getName()).startsWith("")) {
            maxRes = 4000;
        } else if(Objects.requireNonNull(bleDevice.device.getName()).startsWith("")) {
            maxRes = 3200;
        }
    }

    private void onResistanceRangeReceived(byte[] bytes) {
        ftmsMeasureCharacteristic.setValue(bytes);
        int flags = ftmsMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
    }

    private void onFtmsControlFound(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "ftms control found");
        ftmsControlCharacteristic = characteristic;
        // Skips setting up the indication and requesting control again when control is already
        // held.
        if(!controlGranted) {
            setupFtmsControlIndication();
        }
    }

    private void onGcControlFound(BluetoothGattCharacteristic characteristic) {
        gcControlCharacteristic = characteristic;
        setupGcControlIndication();
    }

    private void setupFtmsControlIndication() {
        Log.d(TAG, "setupFtmsControlIndication");
        if(isConnected()) {
            // Enables indications on the FTMS control point; doOnNext fires once the indication is
            // set up, and the inner flatMap then emits each indicated response to
            // onFtmsControlNotificationReceived.
            Disposable disposable = connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupIndication(CSCManager.FTMS_CONTROL_CHARACTERISTIC_UUID))
                    .doOnNext(notificationObservable -> ftmsControlIndicationSetUp())
                    .flatMap(notificationObservable -> notificationObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onFtmsControlNotificationReceived, this::onNotificationSetupFailure);
            compositeDisposable.add(disposable);
            // Requests control right after the subscription is registered; the grant comes back
            // through the indication handled above.
            requestControl();
        }
    }

    private void setupGcControlIndication() {
        if(isConnected()) {
            // GC control uses a plain notification, not an indication; its set-up callback alone
            // marks control as granted.
            Disposable disposable = connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupNotification(CSCManager.GC_CONTROL_CHARACTERISTIC_UUID))
                    .doOnNext(notificationObservable -> gcControlIndicationSetUp())
                    .flatMap(notificationObservable -> notificationObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onGcControlNotificationReceived, this::onNotificationSetupFailure);
            compositeDisposable.add(disposable);
        }
    }

    private void setupFtmsMeasureNotifications() {
        Log.d(TAG,"setup Ftms Measure Notifications connected? "+isConnected());
        if(isConnected()) {
            Disposable disposable = connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupNotification(CSCManager.FTMS_MEASUREMENT_CHARACTERISTIC_UUID))
                    .doOnNext(notificationObservable -> ftmsMeasureNotificationSetUp())
                    .flatMap(notificationObservable -> notificationObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onFtmsMeasureNotificationReceived, this::onNotificationSetupFailure);
            compositeDisposable.add(disposable);
        }
    }

    private void setupGcMeasureNotifications() {
        if(isConnected()) {
            Disposable disposable = connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupNotification(CSCManager.GC_MEASUREMENT_CHARACTERISTIC_UUID))
                    .doOnNext(notificationObservable -> gcMeasureNotificationSetUp())
                    .flatMap(notificationObservable -> notificationObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onGcMeasureNotificationReceived, this::onNotificationSetupFailure);
            compositeDisposable.add(disposable);
        }
    }

    private void setupPowerMeasureNotifications() {
        if(isConnected()) {
            // Power and CSC set-up have no set-up callback step: the notification observable is
            // flattened straight into the byte handler.
            Disposable disposable = connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupNotification(CSCManager.CSP_MEASUREMENT_CHARACTERISTIC_UUID))
                    .flatMap(notificationObservable -> notificationObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onPowerMeasureNotificationReceived, this::onNotificationSetupFailure);
            compositeDisposable.add(disposable);
        }
    }

    private void setupCscNotifications() {
        if(isConnected()) {
            Disposable disposable = connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupNotification(CSCManager.CSC_MEASUREMENT_CHARACTERISTIC_UUID))
                    .flatMap(notificationObservable -> notificationObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onCscMeasureNotificationReceived, this::onNotificationSetupFailure);
            compositeDisposable.add(disposable);
        }
    }

    private void onCscMeasureNotificationReceived(byte[] bytes) {
        cscCharacteristic.setValue(bytes);
        // Bit 1 of the flags byte says crank revolution data is present; without it the sensor is
        // not in the mode this code needs and the plugin is told so.
        boolean has_cadence = (cscCharacteristic.getValue()[0] & 0x02) > 0;
        if(has_cadence) {
            // Wheel data, when flagged by bit 0, takes 6 bytes (a 4-byte revolution count plus a
            // 2-byte event time). Example: flags 0x03 puts crank revs at bytes 7-8 and the event
            // time at 9-10; flags 0x02 puts them at 1-2 and 3-4.
            int offset = (bytes[0] & 0x01) > 0 ? 7 : 1; // after the wheel revolution data, when present
            int rev = cscCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            int event = cscCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2);
            // Passes -1 for power because CSC data carries none.
            onCrankMeasurementReceived(rev, event, -1);
        } else {
            ElvaToPlugin.onIncorrectSensorMode();
        }
    }

    private void onPowerMeasureNotificationReceived(byte[] bytes) {
        powerCharacteristic.setValue(bytes);
        int flags = powerCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        int offset = 2;
        // Bit 5 flags crank data; packets without it are ignored. Optional fields before the crank
        // data move the offset: for flags 0x30 power sits at 2-3, the 6 wheel bytes at 4-9, crank
        // revs at 10-11 and the event time at 12-13.
        boolean has_crank = (flags & 0x20) > 0;
        if(has_crank) {
            int power = powerCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset); offset += 2;
            if((flags & 0x01) > 0) offset += 1; // pedal power balance
            if((flags & 0x04) > 0) offset += 2; // accumulated torque
            if((flags & 0x10) > 0) offset += 6; // wheel revolution data
            int rev =  powerCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset); offset += 2;
            int event = powerCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            onCrankMeasurementReceived(rev, event, power);
        }
    }

    private void onFtmsMeasureNotificationReceived(byte[] bytes) {
        if(bytes == null) { return; }
        // Parses on a new characteristic with the same UUID, properties and permissions, so the
        // shared ftmsMeasureCharacteristic field keeps its own value; the field must already be
        // set or this throws.
        BluetoothGattCharacteristic ftmsMeasureCharacteristic = new BluetoothGattCharacteristic(this.ftmsMeasureCharacteristic.getUuid(),
                this.ftmsMeasureCharacteristic.getProperties(),
                this.ftmsMeasureCharacteristic.getPermissions());
        ftmsMeasureCharacteristic.setValue(bytes);
        Log.d(TAG,""+Arrays.toString(bytes));
        // Fields follow the 16-bit flags in fixed order, each present only when its bit says so;
        // offset moves past every present field, even the ones read and thrown away, so later
        // fields are found at the right place.
        int flags = ftmsMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        Log.d(TAG,"flags=" +flags);
        int offset = 2;
        int speed = -1;
        boolean has_avg_speed = (flags & 0x01) > 0;
        // The speed field is present when bit 0 is clear, the opposite sense of the other flags;
        // otherwise speed stays -1.
        if(!has_avg_speed) {
            speed = ftmsMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset); offset += 2;
            Log.d(TAG,"inst speed="+speed);
        }
        boolean has_avg_cadence = (flags & 0x02) > 0;
        if(has_avg_cadence) {
            ftmsMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset).intValue(); offset += 2;
        }
        boolean has_inst_cadence = (flags & 0x04) > 0;
        // Cadence, distance and power start at -1, so the plugin gets -1 for any field the packet
        // lacks.
        int cadence = -1;
        if(has_inst_cadence) {
            cadence = ftmsMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset); offset +=2;
            Log.d(TAG,""+cadence);
        }
        boolean has_avg_cadence2 = (flags & 0x08) > 0;
        if(has_avg_cadence2) {
            ftmsMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset).intValue(); offset += 2;
        }
        boolean has_total = (flags & 0x10) > 0;
        int distance = -1;
        // Distance is three bytes: only the low two are read as UINT16 and the third is read and
        // dropped, so distances of 65536 and above wrap.
        if(has_total) {
            distance = ftmsMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset); offset += 2;
            ftmsMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset).intValue(); offset += 1;
        }
        boolean has_resistance = (flags & 0x20) > 0;
        if(has_resistance) {
            ftmsMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset).intValue(); offset += 2;
        }
        boolean has_power = (flags & 0x40) > 0;
        int power = -1;
        if(has_power) {
            // Power is read as a signed 16-bit value and is the last field parsed, so offset is
            // not advanced.
            power = ftmsMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
            Log.d(TAG,"power="+power);
        }
        ElvaToPlugin.onFtmsDataReceived(speed, cadence, distance, power);
    }

    private void onGcMeasureNotificationReceived(byte[] bytes) {
        gcMeasureCharacteristic.setValue(bytes);
        // The first byte holds the top-level flags: bits 0 and 1 each add a byte of field-presence
        // flags, bit 2 a per-sport byte, bit 3 one skipped byte, and bits 6 and 7 elapsed and
        // remaining 16-bit times.
        int flags = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        boolean has_elapsed = (flags & 0x40) > 0;
        boolean has_remaining = (flags & 0x80) > 0;
        boolean has_bd = (flags & 0x01) > 0;
		boolean has_resistance = false;
		boolean has_speed = false;
		boolean has_cadence = false;
		boolean has_vert_dist = false;
		boolean has_kcal = false;
		boolean has_mets = false;
		boolean has_power = false;
		boolean has_torque = false;
		boolean has_grade = false;
		boolean has_moves = false;
		boolean has_vert_neg_dist = false;
		boolean has_horiz_dist = false;
		boolean has_gear = false;
		boolean has_kcal_h = false;
		boolean has_hr = false;
		boolean has_level = false;
        // Data fields start after the flags byte and move forward past each flag byte that is
        // present. Example: flags 0x01 with a first flag byte of 0x18 (speed and cadence) gives
        // speed at bytes 2-3 and cadence at 4-5.
        int byteOffset = 1;
        if(has_bd) {
            int bd_flags = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, byteOffset);
            has_hr = (bd_flags & 0x01) > 0;
            has_level = (bd_flags & 0x02) > 0;
            has_resistance = (bd_flags & 0x04) > 0;
            has_speed = (bd_flags & 0x08) > 0;
            has_cadence = (bd_flags & 0x10) > 0;
            has_moves = (bd_flags & 0x20) > 0;
            has_horiz_dist = (bd_flags & 0x40) > 0;
            has_vert_dist = (bd_flags & 0x80) > 0;
            byteOffset++;
        }
        boolean has_bd2 = (flags & 0x02) > 0;
        if(has_bd2) {
            int bd2_flags = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, byteOffset);
            has_vert_neg_dist = (bd2_flags & 0x01) > 0;
            has_kcal = (bd2_flags & 0x02) > 0;
            has_kcal_h = (bd2_flags & 0x04) > 0;
            has_mets = (bd2_flags & 0x08) > 0;
            has_power = (bd2_flags & 0x10) > 0;
            has_torque = (bd2_flags & 0x20) > 0;
            has_gear = (bd2_flags & 0x40) > 0;
            has_grade = (bd2_flags & 0x80) > 0;
            byteOffset++;
        }
        boolean has_per_sport = (flags & 0x04) > 0;
        if(has_per_sport) {
            gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, byteOffset).intValue();
            byteOffset++;
        }
        boolean has_autocal = (flags & 0x08) > 0;
        if(has_autocal) {
            byteOffset++;
        }
        if(has_elapsed) {
            int elapsed = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, byteOffset);
            byteOffset+=2;
            Log.d(TAG, "elapsed "+elapsed);
        }
        if(has_remaining) {
            int remaining = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, byteOffset);
            byteOffset+=2;
            Log.d(TAG, "remaining "+remaining);
        }
        if(has_hr) {
            int hr = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, byteOffset);
            byteOffset+=1;
            ElvaToPlugin.updateHeartRate(hr);
            Log.d(TAG, ""+hr);
        }
        if(has_level) {
            int level = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, byteOffset);
            byteOffset+=1;
            Log.d(TAG, "level "+level);
        }
        if(has_resistance) {
            int resistance = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, byteOffset);
            byteOffset+=2;
            Log.d(TAG, "resistance "+resistance);
        }
        // Unlike the FTMS handler, missing speed, cadence, distance and power are reported as 0,
        // not -1.
        int speed = 0;
        if(has_speed) {
            speed = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, byteOffset);
            byteOffset+=2;
            Log.d(TAG, "speed "+speed);
        }
        int cadence = 0;
        if(has_cadence) {
            cadence = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, byteOffset);
            byteOffset+=2;
            Log.d(TAG, ""+cadence);
        }
        if(has_moves) {
            int moves = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, byteOffset);
            byteOffset+=2;
            Log.d(TAG, "moves "+moves);
        }
        int distance = 0;
        if(has_horiz_dist) {
            distance = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, byteOffset);
            // Horizontal distance is three bytes; only the low two are read, and the offset skips
            // all three.
            byteOffset+=3;
            Log.d(TAG, "horizDist "+distance);
        }
        if(has_vert_dist) {
            int vertDist = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, byteOffset);
            byteOffset+=2;
            Log.d(TAG, "vertDist "+vertDist);
        }
        if(has_vert_neg_dist) {
            int vertDist = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, byteOffset);
            byteOffset+=2;
            Log.d(TAG, "vertNegDist "+vertDist);
        }
        if(has_kcal) {
            int kcal = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, byteOffset);
            byteOffset+=2;
            Log.d(TAG, "kcal "+kcal);
        }
        if(has_kcal_h) {
            int kcal_h = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, byteOffset);
            byteOffset+=2;
            Log.d(TAG, "kcal_h "+kcal_h);
        }
        if(has_mets) {
            int mets = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, byteOffset);
            byteOffset+=1;
            Log.d(TAG, "mets "+mets);
        }
        int power = 0;
        if(has_power) {
            power = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, byteOffset);
            byteOffset+=2;
            Log.d(TAG, "power "+power);
        }
        if(has_torque) {
            int torque = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, byteOffset);
            byteOffset+=2;
            Log.d(TAG, "torque "+torque);
        }
        if(has_gear) {
            int gear = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, byteOffset);
            byteOffset+=1;
            Log.d(TAG, "gear "+gear);
        }
        if(has_grade) {
            // Grade is the last field, so its offset is not advanced.
            int grade = gcMeasureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, byteOffset);
            Log.d(TAG, "grade "+grade);
        }
        Log.d(TAG,"-----------------------");
        ElvaToPlugin.onFtmsDataReceived(speed, cadence, distance, power);
    }

    private void ftmsMeasureNotificationSetUp() {
        Log.d(TAG, "ftms measure notification setup");
    }

    private void onFtmsControlNotificationReceived(byte[] bytes) {
        Log.d(TAG, "FTMS control notification received "+ Arrays.toString(bytes));
        // Expects at least three bytes. A response with byte 1 equal to 0x00 (the request-control
        // opcode written by requestControl) and byte 2 equal to 0x01 is taken as control granted;
        // other responses change nothing.
        if(bytes[2] == 0x01 && bytes[1] == 0x00) {
            controlGranted = true;
            ElvaToPlugin.onFTMSControlGranted(true);
        }
    }

    private void onGcControlNotificationReceived(byte[] bytes) {
        Log.d(TAG, "GC control notification received "+ Arrays.toString(bytes));
        if(bytes[2] == 0x01 && bytes[1] == 0x00) {
            controlGranted = true;
            ElvaToPlugin.onGcControlGranted(true);
        }
    }

    private void ftmsControlIndicationSetUp() {
        Log.d(TAG, "FTMS control notification set up done");
    }

    private void gcMeasureNotificationSetUp() {
    }

    /**
     * For GC, control counts as granted as soon as the control notification is set up, with no
     * request or response.
     */
    private void gcControlIndicationSetUp() {
        Log.d(TAG, "GC control notification set up done");
        controlGranted = true;
        ElvaToPlugin.onGcControlGranted(true);
    }



    @Override
    protected void onConnectionFailure(Throwable exception) {
        // Control and write state are cleared only when the failure came before a connection was
        // established; the base class then handles the failure.
        if(!connected) {
            controlGranted = false;
            writeInProgress = false;
        }
        super.onConnectionFailure(exception);
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        ElvaToPlugin.onBikeBleDeviceDisconnected();
        writeInProgress = false;
        // Drops queued control writes so none are sent on a later connection.
        pendingWrites.clear();
        controlGranted = false;
    }

    public void writeFtmsControl(byte[] bytes) {
        // Serializes FTMS control writes: while one is in flight, the bytes are queued and sent
        // from the success or failure path. Example: writeDifficulty's target-power and simulation
        // writes go out one after the other. When not connected the bytes are silently dropped.
        if(isConnected() && writeInProgress) {
            pendingWrites.add(bytes); // sent when the write in progress ends
        } else if(isConnected()) {
            writeInProgress = true;
            Disposable disposable = connectionObservable
                    .firstOrError()
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(CSCManager.FTMS_CONTROL_CHARACTERISTIC_UUID, bytes))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(writtenBytes -> {
                        Log.d(TAG,"write success "+ Arrays.toString(writtenBytes));
                        writeInProgress = false;
                        if(!pendingWrites.isEmpty()) writeFtmsControl(pendingWrites.poll());
                    }, (e) -> onWriteFailure(e, bytes));
            compositeDisposable.add(disposable);
        }
    }

    public void writeGcControl(byte[] bytes) {
        // GC writes are not queued: each call starts its own write at once, whatever else is in
        // flight.
        if(isConnected()) {
            Disposable disposable = connectionObservable
                    .firstOrError()
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(CSCManager.GC_CONTROL_CHARACTERISTIC_UUID, bytes))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(writtenBytes -> Log.d(TAG,"write success "+ Arrays.toString(writtenBytes)), (e) -> onWriteFailure(e, bytes));
            compositeDisposable.add(disposable);
        }
    }

    private void onWriteFailure(Throwable tr, byte[] bytes) {
        Log.e(TAG, "write failed " + Arrays.toString(bytes));
        // Clears the in-flight flag and moves on to the next queued write, so one failed write
        // does not block the queue; the failed bytes are not retried.
        writeInProgress = false;
        if(!pendingWrites.isEmpty()) writeFtmsControl(pendingWrites.poll());
        tr.printStackTrace();
    }

    public void writeDifficulty(float slope) {
        if(isConnected()) {
            // Maps slope percent onto the resistance scale, truncated toward zero. Example: maxRes
            // 1000 and slope 5 gives (int)(1000 * 5 / 100) = 50; with maxRes 4000 it gives 200.
            int power = (int) (maxRes * slope / 100.0f);
            Log.d(TAG,"write difficulty " + slope + "->" + power);
            // GC takes precedence when both control characteristics are known. The 3-byte command
            // is opcode 0x19 followed by the value as UINT16.
            if(gcControlCharacteristic != null) {
                gcControlCharacteristic.setValue(new byte[3]);
                gcControlCharacteristic.setValue(0x19 /*control code*/, BluetoothGattCharacteristic.FORMAT_UINT8, 0x00);
                gcControlCharacteristic.setValue(power, BluetoothGattCharacteristic.FORMAT_UINT16, 0x01);
                writeGcControl(gcControlCharacteristic.getValue());
            } else if (ftmsControlCharacteristic != null && controlGranted) {
                // For names that pass the prefix check, a target-power command is sent first,
                // using the value clamped at 0 and scaled by SLOPE_TO_WATT; the simulation command
                // below is still sent after it.
                if(bleDevice.name != null && bleDevice.name.startsWith("")) {
                    ftmsControlCharacteristic.setValue(new byte[]{0x05, 0, 0}); // FTMS set target power
                    ftmsControlCharacteristic.setValue((int) (Math.max(0, power) * SLOPE_TO_WATT), BluetoothGattCharacteristic.FORMAT_SINT16, 0x01);
                    writeFtmsControl(ftmsControlCharacteristic.getValue());
                }
                // Seven-byte simulation command with the value as a signed 16-bit number at offset
                // 3. Both writes reuse the shared characteristic's buffer, and getValue is taken
                // right before each write call.
                ftmsControlCharacteristic.setValue(new byte[]{0x11, 0, 0, 0, 0, 0, 0}); // FTMS indoor bike simulation, grade at 3
                ftmsControlCharacteristic.setValue(power, BluetoothGattCharacteristic.FORMAT_SINT16, 0x03);
                writeFtmsControl(ftmsControlCharacteristic.getValue());
                // Integer division: a value of 50 gives 0 and 250 gives 2.
                expectedDiff = power / 100;
            }
        }
    }

    public void resetControl() {
        Log.d(TAG, "reset control");
        // Writes opcode 0x01 to the control point and clears controlGranted at once, without
        // waiting for a response.
        writeFtmsControl(new byte[]{0x01});
        controlGranted = false;
    }

    @Override
    public void disconnect() {
        try {
            // When control is held, the reset write is started and the calling thread is blocked
            // three seconds so it can complete before the base class tears the connection down.
            if (isConnected() && controlGranted) {
                resetControl();
                Thread.sleep(3000);
            }
        } catch( Exception e) {
            e.printStackTrace();
        }
        super.disconnect();
    }

    private void onCrankMeasurementReceived(int crankRevs, int crankEventTime, int power) {
        float cadence;

        // Calculate Cadence

        if (mLastCrankRevolutions >= 0) {

            // Cadence is calculated with the following formula:
            //
            //      RPM = (this_revs - last_revs) * 60 / delta_time_seconds

            int timeValue = crankEventTime;

            // Event times are 16-bit counters in 1/1024 s that wrap at 65536. Example: last 65000
            // and now 500 gives 66036 - 65000 = 1036 ticks, about 1.012 s.
            if (timeValue < mLastCrankEventTime) {
                timeValue = 65536 + timeValue;
            }

            int timediff = timeValue - mLastCrankEventTime;
            float timediffsecs = timediff / 1024f;

            // Two samples with the same event time (no new crank event) yield cadence 0 rather
            // than a division by zero.
            if (timediffsecs == 0) {
                cadence = 0;
            } else {
                int crankRevsDiff = crankRevs - mLastCrankRevolutions;

                // Example: revs 100 then 102 with times 1024 then 2048 gives 2 * 60 / 1.0 = 120
                // rpm.
                cadence = (crankRevsDiff * 60.0f) / timediffsecs;
            }

            long curTime = System.currentTimeMillis();
            long motionDiff = curTime - lastMotion;
            // The && binds tighter than ||, so any positive cadence is reported; a zero is
            // reported only when the last reported cadence was positive and more than 2600 ms have
            // passed since the last motion. Because lastCadence then becomes 0, only one zero goes
            // out per stop.
            if(cadence > 0 || lastCadence > 0 && motionDiff > 2600) {
                // The first argument is mWheelCadence divided by cadence; the cadence is truncated
                // to int.
                ElvaToPlugin.onCrankMeasurementReceived(mWheelCadence / cadence, (int) cadence, power);
                lastCadence = cadence;
                if(cadence > 0) {
                    lastMotion = System.currentTimeMillis();
                }
            }
        }

        // The previous sample is updated on every call, including the first, which only primes
        // these fields.
        mLastCrankRevolutions = crankRevs;
        mLastCrankEventTime = crankEventTime;
    }

    public void requestControl() {
        // Writes the request-control opcode 0x00; the grant normally arrives in
        // onFtmsControlNotificationReceived.
        writeFtmsControl(new byte[]{0x00});
        // Devices whose name passes the prefix check are treated as granted immediately, without
        // waiting for the response.
        if(bleDevice.name != null && bleDevice.name.startsWith("")) {
            controlGranted = true;
            ElvaToPlugin.onFTMSControlGranted(true);
        }
    }

    @Override
    protected void onConnectionStateChange(RxBleConnection.RxBleConnectionState newState) {
        Log.d(TAG,"state change:"+newState);
        // Only CONNECTED and DISCONNECTED notify the plugin and update connected; other states are
        // only logged.
        switch(newState) {
            case CONNECTED:
                ElvaToPlugin.onBikeConnected(bleDevice.name);
                connected = true;
                break;
            case DISCONNECTED:
                ElvaToPlugin.onBikeBleDeviceDisconnected();
                connected = false;
                break;
            default:
                break;
        }
    }
}
