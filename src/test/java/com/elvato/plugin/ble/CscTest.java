/*
 * Robolectric tests of the cycling-sensor path over Bluetooth LE. The first test drives the whole
 * flow: a companion-device activity result starts and binds CSCService, and the shadow GATT
 * connects. Notifications on the CSC measurement and FTMS control characteristics then flow back,
 * and the plugin is expected to report them as state strings, write a resistance command and stop
 * the service. The second test feeds raw characteristic bytes to a CSCManager and records each
 * decoded callback, in order, through a dynamic proxy. The third calls CSCService's measurement
 * handlers directly and checks the local broadcasts across 16-bit counter wraps.
 */
package com.elvato.plugin.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvato.plugin.ElvaToPlugin;
import com.elvato.plugin.UnityPlayerEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CscTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps the characteristic in a primary service so getService() is set for the discovery
     * setup, and adds the Client Characteristic Configuration descriptor (0x2902), which a client
     * writes to enable notifications or indications.
     */
    private static BluetoothGattCharacteristic characteristic(UUID service, UUID uuid, int properties) {
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        gattService.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Takes ints so callers can write bytes such as 0xFC without casts; the cast keeps the low 8
     * bits. The value is stored on the characteristic and also passed to the callback, so code
     * reading either one sees the same bytes.
     */
    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    private BluetoothDevice device(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Bike");
        return device;
    }

    /**
     * The assertions expect successive calls to give successive states, each as code, colon and
     * string.
     */
    private static String nextState(ElvaToPlugin plugin) {
        return plugin.exportGetBLEState() + ":" + plugin.exportGetBLEStateStringValue();
    }

    @Test
    public void companionPairedBikeConnectsThroughCscService() {
        UnityPlayerEx activity = Robolectric.buildActivity(UnityPlayerEx.class).setup().get();
        ElvaToPlugin plugin = new ElvaToPlugin();
        plugin.exportBLEStart();
        BluetoothDevice device = device("AA:BB:CC:DD:EE:01");
        BluetoothGattCharacteristic csc = characteristic(CSCManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID, CSCManager.CSC_MEASUREMENT_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic control = characteristic(CSCManager.FTMS_SERVICE_UUID, CSCManager.FTMS_CONTROL_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        // Runs when a GATT is opened for this device, making both services discoverable and
        // letting notifications be enabled on both characteristics.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattCharacteristic c : Arrays.asList(csc, control)) {
                shadowOf(gatt).addDiscoverableService(c.getService());
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
        });
        // The binder of this hand-built service is registered for its component, so a bindService
        // from the app gets this very instance.
        ServiceController<CSCService> service = Robolectric.buildService(CSCService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CSCService.class), service.get().onBind(null));

        shadowOf(activity).callOnActivityResult(56, Activity.RESULT_OK, new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, device));
        // Robolectric only records started services, so the recorded start intent is handed to
        // onStartCommand by hand.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(device.getAddress());
        notify(gatt, control, 0x80, 0x00, 0x01);
        // Flags 0x02 mean crank data only: revolutions go from 10 to 13 while event times go from
        // 0xFC00 = 64512 to 0x0400 = 1024. Across the wrap that is 1024 + 65536 − 64512 = 2048
        // ticks of 1/1024 s, so 3 revolutions take 2 s, which is 90 rpm, the cadence in the
        // expected state. The -1 there is the absent power.
        notify(gatt, csc, 0x02, 10, 0, 0x00, 0xFC);
        notify(gatt, csc, 0x02, 13, 0, 0x00, 0x04);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2:Bike", nextState(plugin));
        assertEquals("6:0.000000@90@-1", nextState(plugin));

        // Difficulty 15 is expected as opcode 0x11, two zero bytes, then 150 (ten times the
        // argument) as a little-endian 16-bit value, then two zero bytes.
        plugin.exportSetDifficulty(15);
        assertArrayEquals(new byte[]{0x11, 0, 0, (byte) 150, 0, 0, 0}, shadowOf(gatt).getLatestWrittenBytes());

        plugin.exportBLEStop();
        assertEquals("3:", nextState(plugin));
        assertEquals(CSCService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void measurementsAreDecoded() {
        List<String> calls = new ArrayList<>();
        CSCManager manager = new CSCManager();
        // Each callback is recorded as its name and arguments and returns null, so the final list
        // checks both the values and their order.
        manager.setGattCallbacks((CSCManagerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CSCManagerCallbacks.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                }));
        BluetoothDevice device = device("AA:BB:CC:DD:EE:02");
        manager.connect(app, device);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The characteristics sit in a random service, so decoding is expected to depend on the
        // characteristic UUID alone.
        UUID none = UUID.randomUUID();
        BluetoothGattCharacteristic csc = characteristic(none, CSCManager.CSC_MEASUREMENT_CHARACTERISTIC_UUID, 0);
        // wheel only, crank only, both: uint32 wheel revolutions, then uint16 values, little endian
        notify(gatt, csc, 0x01, 0x10, 0x27, 0, 0, 0x00, 0x04);
        // This frame carries crank data only: 0xFFFF = 65535 revolutions at time 0x0800 = 2048.
        // The frame before carries wheel data only: 0x00002710 = 10000 revolutions at time 0x0400
        // = 1024.
        notify(gatt, csc, 0x02, 0xFF, 0xFF, 0x00, 0x08);
        notify(gatt, csc, 0x03, 1, 0, 0, 0, 2, 0, 3, 0, 4, 0);
        // power 250 W; pedal balance, torque and wheel data come before the crank data
        notify(gatt, characteristic(none, CSCManager.CSP_MEASUREMENT_CHARACTERISTIC_UUID, 0),
                0x35, 0, 0xFA, 0, 50, 1, 0, 1, 0, 0, 0, 2, 0, 7, 0, 0x00, 0x10);
        // indoor bike data: speed, average speed, cadence, average cadence, uint24 distance, resistance, power
        BluetoothGattCharacteristic ftms = characteristic(none, CSCManager.FTMS_MEASUREMENT_CHARACTERISTIC_UUID, 0);
        // With flags 0x007E, speed 0x09F6 = 2550, cadence 0x00B4 = 180, distance 0x010001 = 65537
        // and power 0x00D2 = 210 are expected as raw values. The averages and the resistance are
        // skipped.
        notify(gatt, ftms, 0x7E, 0, 0xF6, 0x09, 1, 1, 0xB4, 0, 2, 2, 0x01, 0x00, 0x01, 5, 0, 0xD2, 0);
        // Flags 0x0001 with no fields after them: every value is expected as -1.
        notify(gatt, ftms, 0x01, 0);
        // GC: both field bytes and the elapsed time; heart rate, speed, cadence, uint24 distance, power
        notify(gatt, characteristic(none, CSCManager.GC_MEASUREMENT_CHARACTERISTIC_UUID, 0),
                0x43, 0x59, 0x10, 9, 9, 120, 0xF6, 0x09, 0xB4, 0, 0x10, 0, 0, 0xD2, 0);
        BluetoothGattCharacteristic control = characteristic(none, CSCManager.FTMS_CONTROL_CHARACTERISTIC_UUID, 0);
        notify(gatt, control, 0x80, 0x00, 0x01);
        notify(gatt, control, 0x80, 0x00, 0x03);
        // The power frame yields only a crank call, 7 revolutions at 0x1000 = 4096 with power
        // 0x00FA = 250, even though it also carries wheel data. The GC frame repeats the FTMS
        // values except distance 0x000010 = 16. Control result 0x01 grants control and 0x03
        // refuses it.
        assertEquals(Arrays.asList("onWheelMeasurementReceived[10000, 1024]", "onCrankMeasurementReceived[65535, 2048, -1]",
                "onWheelMeasurementReceived[1, 2]", "onCrankMeasurementReceived[3, 4, -1]",
                "onCrankMeasurementReceived[7, 4096, 250]",
                "onFtmsDataReceived[2550, 180, 65537, 210]", "onFtmsDataReceived[-1, -1, -1, -1]",
                "onFtmsDataReceived[2550, 180, 16, 210]",
                "onFTMSControlGranted[true]", "onFTMSControlGranted[false]"), calls);
    }

    @Test
    public void speedAndCadenceAcrossWrappingEventTimes() {
        List<Intent> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter("no.nordicsemi.android.nrftoolbox.csc.BROADCAST_WHEEL_DATA");
        filter.addAction("no.nordicsemi.android.nrftoolbox.csc.BROADCAST_CRANK_DATA");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        CSCService service = Robolectric.buildService(CSCService.class).create().get();
        // 2048 ticks of 1/1024 s across the 16-bit wrap: 10 turns of a 2.34 m wheel in 2 s, 300 rpm
        service.onWheelMeasurementReceived(1000, 64512);
        // The turns span 2048 ticks, which is 2 s. Distance is 10 × 2.34 = 23.4 m and speed is
        // 23.4 / 2 = 11.7 m/s. Total distance comes from the absolute count: 1010 × 2.34 = 2363.4
        // m.
        service.onWheelMeasurementReceived(1010, 1024);
        // crank revolutions wrap too: 3 in 1 s
        service.onCrankMeasurementReceived(65534, 65024, -1);
        // Revolutions go from 65534 to 1, which wraps to 3, while 65024 to 512 is 1024 ticks,
        // which is 1 s; that gives 180 rpm. The gear ratio is wheel rpm over cadence, 300 / 180.
        service.onCrankMeasurementReceived(1, 512, 200);
        // no new wheel event: stopped
        service.onWheelMeasurementReceived(1010, 1024);
        // LocalBroadcastManager delivers on the main looper, so the list stays empty until this
        // runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, sent.size());
        assertArrayEquals(new float[]{11.7f, 23.4f, 2363.4f}, wheel(sent.get(0)), 0.001f);
        assertEquals(300f / 180f, sent.get(1).getFloatExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_GEAR_RATIO", -1), 0.001f);
        assertEquals(180, sent.get(1).getIntExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_CADENCE", -1));
        assertEquals(200, sent.get(1).getIntExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_POWER", -1));
        assertArrayEquals(new float[]{0f, 23.4f, 2363.4f}, wheel(sent.get(2)), 0.001f);
    }

    private static float[] wheel(Intent intent) {
        String extra = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_";
        return new float[]{intent.getFloatExtra(extra + "SPEED", -1), intent.getFloatExtra(extra + "DISTANCE", -1),
                intent.getFloatExtra(extra + "TOTAL_DISTANCE", -1)};
    }
}
