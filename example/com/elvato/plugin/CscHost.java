/*
 * Plays one bike and Android's service lifecycle around CSCService, through Robolectric shadows.
 * bike builds three GATT services and an interceptor that offers them to a connecting client.
 * choose creates the service, makes binding return its binder, hands the device to the activity
 * result, and runs the start command if the plug-in started the service. connect brings the link
 * up and answers a control request, and csc and ftms then push measurements. The static fields
 * carry the device, its characteristics and the service controller between these calls, which must
 * run in that order. Every helper that reads getBluetoothGatts().get(0) needs a GATT client to
 * exist.
 */
package com.elvato.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.companion.CompanionDeviceManager;
import android.content.ComponentName;
import android.content.Intent;

import com.elvato.plugin.ble.CSCManager;
import com.elvato.plugin.ble.CSCService;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * The host's part of the CSC path: a bike's GATT server (speed and cadence sensor, FTMS indoor bike
 * with its control point, battery) through Robolectric's Bluetooth shadows, the companion chooser
 * returning it, and Android creating, starting, binding and destroying CSCService.
 */
public class CscHost {
    /**
     * Client configuration descriptor UUID. It is added to each notifying or indicating
     * characteristic, and connect prints it to show what the plug-in enabled.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set by bike and read by every later call.
     */
    static BluetoothDevice device;
    /**
     * The characteristics the interceptor allows to notify. notify, csc and ftms deliver values
     * through them.
     */
    static BluetoothGattCharacteristic csc, ftms, control;
    /**
     * Set by choose. serviceStopped destroys the service through it.
     */
    static ServiceController<CSCService> service;

    /** Android's part after exportBLEStop: the stopped service is destroyed. */
    public static void serviceStopped() {
        // Takes the next stopService intent Robolectric recorded. destroy only runs when one was
        // recorded and choose created the service.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        System.out.println("  Android: stopService " + (stopped == null ? null : stopped.getComponent()));
        if (stopped != null && service != null) {
            service.destroy();
            // The first GATT the device recorded, the one the plug-in opened. The print shows
            // whether destroying the service closed it.
            BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
            System.out.println("  Android: CSCService destroyed, GATT closed " + shadowOf(gatt).isClosed());
        }
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        // Permissions are 0, and the CCCD is write-only. The characteristic is added to the
        // service and returned so that bike can keep it.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The bike: its GATT services, offered to each GATT client that connects to it. */
    public static void bike(String name, String address) {
        // bike must run before every other call, since they all read this field.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattService cscService = new BluetoothGattService(CSCManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        csc = characteristic(cscService, CSCManager.CSC_MEASUREMENT_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService ftmsService = new BluetoothGattService(CSCManager.FTMS_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ftms = characteristic(ftmsService, CSCManager.FTMS_MEASUREMENT_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // The control point takes writes and indicates answers, which connect sends through
        // notify.
        control = characteristic(ftmsService, CSCManager.FTMS_CONTROL_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        BluetoothGattService batteryService = new BluetoothGattService(UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // A fixed battery level of 87, readable, with no CCCD and not allowed to notify.
        battery.setValue(new byte[]{87});
        batteryService.addCharacteristic(battery);
        // Runs each time a client connects to the device. Every client is offered the same service
        // objects, so descriptor values written on one link stay for the next.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            for (BluetoothGattService s : new BluetoothGattService[]{cscService, ftmsService, batteryService}) {
                shadow.addDiscoverableService(s);
            }
            for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{csc, ftms, control}) {
                shadow.allowCharacteristicNotification(c);
            }
            System.out.println("  device: GATT client connecting");
        });
    }

    /**
     * The chooser's result 56 carrying the bike. Android's part around it: the service the
     * plug-in starts and binds is created, hands its binder to the connection, and gets the start
     * intent.
     */
    public static void choose() {
        Application app = RuntimeEnvironment.getApplication();
        // Created before the plug-in binds, so the binder handed to the connection comes from this
        // instance's onBind.
        service = Robolectric.buildService(CSCService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CSCService.class),
                service.get().onBind(new Intent(app, CSCService.class)));
        // Unbinding then doesn't call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The chooser's answer: EXTRA_DEVICE holds the bike. It goes to the current activity's
        // onActivityResult with the plug-in's request code and RESULT_OK.
        Intent result = new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, device);
        ((UnityPlayerEx) UnityPlayer.currentActivity).onActivityResult(ElvaToPlugin.SELECT_DEVICE_REQUEST_CODE, Activity.RESULT_OK, result);
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("  Android: startService " + (started == null ? null : started.getComponent() + " " + started.getExtras()));
        if (started != null) {
            // Runs onStartCommand with the intent the plug-in started, flags 0 and start id 1. If
            // nothing was started, nothing runs.
            service.withIntent(started).startCommand(0, 1);
        }
    }

    /** The link comes up; after the plug-in's requests the bike grants control. */
    public static void connect() {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Reports the link up on the first GATT. The CCCD values printed below show what the
        // plug-in had enabled by then.
        shadowOf(gatt).notifyConnection(device.getAddress());
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{csc, ftms, control}) {
            System.out.println("  device: CCCD of " + c.getUuid() + " = " + Arrays.toString(c.getDescriptor(CCCD).getValue()));
        }
        // The latest bytes written to any characteristic on this GATT. Only a single byte 0x00,
        // the control request, gets the answer {0x80, 0x00, 0x01}, and anything else gets no
        // answer.
        byte[] request = shadowOf(gatt).getLatestWrittenBytes();
        System.out.println("  device: control point written " + Arrays.toString(request));
        if (request != null && request.length == 1 && request[0] == 0x00) {
            notify(control, new byte[]{(byte) 0x80, 0x00, 0x01});
        }
    }

    static void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Unlike BleHost.send, there is no CCCD or connection check: the value is set and the
        // first GATT's callback runs directly.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /** A CSC measurement with wheel and crank data; event times in 1/1024 s. */
    public static void csc(int wheelRevolutions, int wheelTime, int crankRevolutions, int crankTime) {
        // Eleven little-endian bytes: flags 0x03, wheel revolutions in 4 bytes, then wheel time,
        // crank revolutions and crank time in 2 bytes each, with higher bits cut. For example,
        // csc(1000, 2048, 60, 1024) sends 03 E8 03 00 00 00 08 3C 00 00 04.
        notify(csc, new byte[]{0x03, (byte) wheelRevolutions, (byte) (wheelRevolutions >> 8), (byte) (wheelRevolutions >> 16),
                (byte) (wheelRevolutions >> 24), (byte) wheelTime, (byte) (wheelTime >> 8),
                (byte) crankRevolutions, (byte) (crankRevolutions >> 8), (byte) crankTime, (byte) (crankTime >> 8)});
    }

    /** Indoor bike data: speed (0.01 km/h), cadence (0.5 rpm), total distance (m), power (W). */
    public static void ftms(int speed, int cadence, int distance, int power) {
        // Flags 0x0054, as two little-endian bytes, announce the fields that follow: speed and
        // cadence in 2 bytes, distance in 3, power in 2. For example, speed 2500 (25.00 km/h)
        // becomes C4 09, and cadence 180 (90 rpm) becomes B4 00.
        notify(ftms, new byte[]{0x54, 0x00, (byte) speed, (byte) (speed >> 8), (byte) cadence, (byte) (cadence >> 8),
                (byte) distance, (byte) (distance >> 8), (byte) (distance >> 16), (byte) power, (byte) (power >> 8)});
    }

    /**
     * Prints the latest bytes written on the first GATT, or null when nothing was written.
     */
    public static void written() {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        System.out.println("  device: control point written " + Arrays.toString(shadowOf(gatt).getLatestWrittenBytes()));
    }
}
