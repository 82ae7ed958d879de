/*
 * Plays the part of BLE sensors through Robolectric's Bluetooth shadows, driven by static calls.
 * device records a sensor's kind and an empty write log under its address, then makes it
 * advertise. advertise hands a scan result to each active scan whose filters match and that has a
 * callback. When the plug-in calls connectGatt, offerGatt gives that link new service objects for
 * the kind, wraps the client's callback to log writes and answer the control point, and reports
 * the connection on the main looper. notify and disconnect act on the connected, unclosed GATT
 * that connectedGatt finds, so they only reach a sensor once device has run for its address and a
 * client has connected.
 */
package com.elvato.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The host's part for BLE runs: Bluetooth sensors as the device's radio would show them, through
 * Robolectric's Bluetooth shadows. A sensor advertises its service; when the plug-in connects, it
 * offers its GATT service, sends values when asked (notify), answers writes to the fitness
 * machine control point as such a bike does, and can drop the link. Called from a calls file as
 * "BleHost.method args".
 */
public class BleHost {
    /**
     * Tail shared by all 16-bit UUIDs: sig puts it after the short form, and advertisement checks
     * for it to choose the short or the full UUID form.
     */
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static final UUID CLIENT_CONFIGURATION = sig("2902");
    private static final UUID FTMS_CONTROL_POINT = sig("2AD9");
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;

    /** Written values per device address, in order, as "UUID-prefix bytes". */
    static final Map<String, List<String>> WRITES = new HashMap<>();
    /**
     * Kind per address, set by device. advertise needs it to rebuild the advertisement, so device
     * must run first for that address. An unknown address gives null, and the switch in service
     * then throws.
     */
    private static final Map<String, String> KINDS = new HashMap<>();

    /**
     * Expands a four-hex-digit short UUID, e.g. "2AD9" gives 00002AD9-0000-1000-8000-00805f9b34fb.
     */
    static UUID sig(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + BASE);
    }

    /**
     * The adapter comes from the application's BluetoothManager, so every helper here works on the
     * same shadowed adapter.
     */
    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Builds new service objects on every call, so each connection gets its own characteristics
     * and descriptor values. Only the ftms and gc kinds have a writable characteristic. gc uses
     * full 128-bit UUIDs and the rest use 16-bit ones.
     */
    private static BluetoothGattService service(String kind) {
        switch (kind) {
            case "ftms": return service(sig("1826"), sig("2AD2"), NOTIFY, FTMS_CONTROL_POINT, WRITE | INDICATE);
            case "ftms-data": return service(sig("1826"), sig("2AD2"), NOTIFY);
            case "gc": return service(UUID.fromString("A026EE07-0A7D-4AB3-97FA-F1500F9FEB8B"),
                    UUID.fromString("A026E01D-0A7D-4AB3-97FA-F1500F9FEB8B"), NOTIFY,
                    UUID.fromString("A026E037-0A7D-4AB3-97FA-F1500F9FEB8B"), WRITE | NOTIFY);
            case "power": return service(sig("1818"), sig("2A63"), NOTIFY);
            case "csc": return service(sig("1816"), sig("2A5B"), NOTIFY);
            case "hr": return service(sig("180D"), sig("2A37"), NOTIFY);
            default: throw new IllegalArgumentException("kind: ftms, ftms-data (no control point), gc, power, csc or hr");
        }
    }

    /** A service with characteristics given as uuid, properties pairs, each with its client configuration. */
    private static BluetoothGattService service(UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Arguments come in pairs, a UUID and then an Integer of properties. An odd count or other
        // types fail with an index or cast exception.
        for (int i = 0; i < characteristics.length; i += 2) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic((UUID) characteristics[i], (Integer) characteristics[i + 1],
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Every characteristic gets a client configuration descriptor, because send refuses to
            // deliver while that descriptor is unset or zero.
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** A sensor of this kind (ftms, ftms-data, gc, power, csc, hr) is switched on and advertises; "" is no name. */
    public static void device(String name, String address, String kind) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        // An empty name becomes null, and advertisement then leaves the name field out.
        shadowOf(device).setName(name.isEmpty() ? null : name);
        KINDS.put(address, kind);
        // Calling device again for the same address starts a new, empty write log.
        WRITES.put(address, new ArrayList<>());
        // The interceptor runs when the plug-in calls connectGatt on this device, so every new
        // link is offered the service of this kind.
        shadowOf(device).setGattConnectionInterceptor(gatt -> offerGatt(device, gatt, kind));
        // -60 is the reported RSSI. This result goes to the scanner shadow, while advertise
        // delivers a rebuilt one to the scans running now.
        ScanResult result = new ScanResult(device, advertisement(name, service(kind).getUuid()), -60, System.nanoTime());
        ShadowBluetoothLeScanner scanner = scanner();
        scanner.addScanResult(result);
        advertise(address);
    }

    /** The sensor's advertisement reaches the scans running now (each scan whose filters match). */
    public static void advertise(String address) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        ScanResult result = new ScanResult(device, advertisement(device.getName(), service(KINDS.get(address)).getUuid()), -60, System.nanoTime());
        // Walks a copy of the active scans, so a callback that starts or stops a scan doesn't
        // change the list being walked.
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner().getActiveScans())) {
            // A scan without filters takes every advertisement. Otherwise one matching filter is
            // enough.
            boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters() == null ? new ArrayList<ScanFilter>() : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                // 1 is the callback type for all matches. Scans that registered no callback are
                // skipped.
                scan.scanCallback().onScanResult(1, result);
            }
        }
    }

    /** Prints the scans running now. */
    public static int scans() {
        int count = scanner().getActiveScans().size();
        System.out.println("  device radio: " + count + " scan(s) running");
        return count;
    }

    private static ShadowBluetoothLeScanner scanner() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        return shadowOf(scanner);
    }

    /**
     * Builds raw advertising data as length, type and payload structures, as BLE packets carry
     * them. ScanRecord then parses it, so filters and service UUID lookups see real fields.
     */
    private static ScanRecord advertisement(String name, UUID serviceUuid) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Flags structure: the length 2 covers the type byte and one flags byte.
        bytes.write(2);
        bytes.write(0x01);
        bytes.write(0x06);
        // A UUID ending in the base tail goes out as a 16-bit UUID list (type 0x03),
        // little-endian. For 0000180D-... the top 32 bits are 0x180D, and the bytes written are
        // 0x0D, 0x18.
        if (serviceUuid.toString().endsWith(BASE)) {
            int shortUuid = (int) (serviceUuid.getMostSignificantBits() >>> 32);
            bytes.write(3);
            bytes.write(0x03);
            bytes.write(shortUuid & 0xFF);
            bytes.write(shortUuid >> 8 & 0xFF);
        } else {
            // Full UUIDs go out as a 128-bit list (type 0x07). Writing the low half and then the
            // high half little-endian reverses all 16 bytes, which is the order BLE uses. The
            // length 17 is the type byte plus 16.
            ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            uuid.putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
            bytes.write(17);
            bytes.write(0x07);
            bytes.write(uuid.array(), 0, 16);
        }
        if (name != null && !name.isEmpty()) {
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            // Complete local name (type 0x09). The length counts the UTF-8 bytes plus the type
            // byte.
            bytes.write(nameBytes.length + 1);
            bytes.write(0x09);
            bytes.write(nameBytes, 0, nameBytes.length);
        }
        return ScanRecord.parseFromBytes(bytes.toByteArray());
    }

    /** On connectGatt: the sensor offers its service, accepts the link a moment later, and hears writes. */
    private static void offerGatt(BluetoothDevice device, BluetoothGatt gatt, String kind) {
        // Runs inside connectGatt: the new service is offered for discovery, and each of its
        // characteristics is allowed to notify.
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = service(kind);
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            shadow.allowCharacteristicNotification(characteristic);
        }
        // This is the callback the plug-in passed to connectGatt, read before it is replaced. The
        // wrapper forwards five events to it. Events the wrapper doesn't override, such as reads,
        // end in BluetoothGattCallback's empty methods.
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            // Per connection: set by the first control request (op code 0x00) and never cleared,
            // so each new link starts uncontrolled.
            private boolean controlled;

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // Keeps a copy of the written value for the log and the answer.
                byte[] value = characteristic.getValue().clone();
                // Characters 4 to 7 of the UUID text. For a short UUID this is its 16-bit part,
                // e.g. "2AD9". For a full UUID it is the second half of the first group, e.g.
                // "E037" for the gc writable characteristic.
                String uuid = characteristic.getUuid().toString().substring(4, 8).toUpperCase();
                WRITES.get(device.getAddress()).add(uuid + " " + Arrays.toString(value));
                System.out.println("  device " + device.getName() + ": written " + uuid + " " + Arrays.toString(value));
                // The log entry comes before the client's callback, so WRITES already holds the
                // value when the plug-in learns the write finished.
                app.onCharacteristicWrite(g, characteristic, status);
                // Empty writes get no answer.
                if (characteristic.getUuid().equals(FTMS_CONTROL_POINT) && value.length > 0) {
                    // a fitness machine answers each control point request: response code, request op code,
                    // result: success (0x01) once control was requested (op code 0x00), else not permitted (0x05)
                    controlled |= value[0] == 0x00;
                    // For example, a first write [0x00] is answered {0x80, 0x00, 0x01}. A write
                    // starting 0x07 before any 0x00 is answered {0x80, 0x07, 0x05}.
                    byte[] answer = {(byte) 0x80, value[0], (byte) (controlled ? 0x01 : 0x05)};
                    // Posted to the main looper, so the answer arrives after the client's
                    // onCharacteristicWrite returns. It goes through send, so it is dropped unless
                    // the client enabled the control point's configuration descriptor and the link
                    // is still up.
                    new Handler(Looper.getMainLooper()).post(() -> send(g, characteristic, answer));
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
                app.onCharacteristicChanged(g, characteristic, value);
            }
        });
        // Posted rather than run now, so connectGatt returns to the plug-in before the connection
        // state change arrives.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The connected sensor sends a value (hex bytes) of the characteristic with this 16-bit or full UUID. */
    public static void notify(String address, String uuid, String hex) {
        // Two hex digits make one byte, e.g. "0A1B" gives {0x0A, 0x1B}. An odd trailing digit is
        // ignored, and a non-hex digit throws NumberFormatException.
        byte[] value = new byte[hex.length() / 2];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Four characters mean a 16-bit UUID. Anything else must be full UUID text.
        UUID characteristicUuid = uuid.length() == 4 ? sig(uuid) : UUID.fromString(uuid);
        BluetoothGatt gatt = connectedGatt(address);
        // Searches only the services the client discovered on the connected link, and the first
        // service holding the characteristic wins. With no connection the loop is empty and the
        // message below is printed.
        for (BluetoothGattService service : gatt == null ? new ArrayList<BluetoothGattService>() : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                send(gatt, characteristic, value);
                return;
            }
        }
        System.out.println("  device " + address + ": nothing connected to receive " + uuid);
    }

    /** Sends as Android delivers a notification: the value is set on the characteristic, then the callback runs. */
    private static void send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The descriptor value is null until the client writes it. A first byte of zero means the
        // client turned notifications off.
        byte[] configuration = characteristic.getDescriptor(CLIENT_CONFIGURATION).getValue();
        if (configuration == null || configuration[0] == 0 || !shadowOf(gatt).isConnected()) {
            System.out.println("  device: " + characteristic.getUuid() + " not sent (link down or not enabled by the client)");
            return;
        }
        // The value is set before the callback, so a client reading getValue inside
        // onCharacteristicChanged sees it too.
        characteristic.setValue(value);
        // Goes through the GATT's current callback, which is the wrapper from offerGatt, and from
        // there to the plug-in.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /** The sensor drops the link (switched off or out of range). */
    public static void disconnect(String address) {
        BluetoothGatt gatt = connectedGatt(address);
        if (gatt != null) {
            // Only a connected, unclosed link is dropped. With none, the call does nothing.
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    static BluetoothGatt connectedGatt(String address) {
        BluetoothGatt found = null;
        // Walks every GATT the device's shadow records, in order. It returns the last one that is
        // connected and unclosed, or null when there is none.
        for (BluetoothGatt gatt : shadowOf(adapter().getRemoteDevice(address)).getBluetoothGatts()) {
            if (shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed()) {
                found = gatt;
            }
        }
        return found;
    }
}
