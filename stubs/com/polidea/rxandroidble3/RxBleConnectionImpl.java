// A replacement for RxAndroidBle (which no registry here serves): the connection over one BluetoothGatt,
// running its GATT requests one at a time as Android requires.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;

import com.polidea.rxandroidble3.RxBleConnection.RxBleConnectionState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

final class RxBleConnectionImpl extends BluetoothGattCallback implements RxBleConnection {
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final RxBleDevice device;
    private final ObservableEmitter<RxBleConnection> emitter;
    /** Values the device sends: {characteristic UUID, bytes}. */
    private final Subject<Object[]> changes = PublishSubject.<Object[]>create().toSerialized();
    private final ArrayDeque<Operation> queue = new ArrayDeque<>();
    private Operation current;
    private volatile BluetoothGatt gatt;
    private volatile boolean connected;
    private volatile boolean closed;

    private static final class Operation {
        final Callable<Boolean> request;
        final SingleEmitter<Object> result;

        Operation(Callable<Boolean> request, SingleEmitter<Object> result) {
            this.request = request;
            this.result = result;
        }
    }

    RxBleConnectionImpl(RxBleDevice device, ObservableEmitter<RxBleConnection> emitter) {
        this.device = device;
        this.emitter = emitter;
    }

    void connect(Context context, BluetoothDevice bluetoothDevice, boolean autoConnect) {
        BluetoothGatt newGatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? bluetoothDevice.connectGatt(context, autoConnect, this, BluetoothDevice.TRANSPORT_LE)
                : bluetoothDevice.connectGatt(context, autoConnect, this);
        if (newGatt == null) {
            close(new IllegalStateException("connectGatt refused for " + bluetoothDevice.getAddress()));
        } else if (gatt == null) {
            gatt = newGatt;
        }
    }

    /** Ends the link: error null when the subscriber disposed it, else the cause to report. */
    void close(Throwable error) {
        List<Operation> pending;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            pending = new ArrayList<>(queue);
            queue.clear();
            if (current != null) {
                pending.add(current);
                current = null;
            }
        }
        if (error == null && connected) {
            device.setState(RxBleConnectionState.DISCONNECTING);
        }
        // A dropped or refused link reaches every pending request, the notification streams and
        // the connection subscriber as an IllegalStateException in this stub, while RxAndroidBle
        // reports its own exception types, such as BleDisconnectedException for a lost connection
        // and BleGattException for a failed GATT status.
        Throwable cause = error != null ? error : new IllegalStateException("Disconnected from " + device.getMacAddress());
        BluetoothGatt ownGatt = gatt;
        if (ownGatt != null) {
            ownGatt.disconnect();
            ownGatt.close();
        }
        device.connectionClosed();
        for (Operation operation : pending) {
            operation.result.tryOnError(cause);
        }
        changes.onError(cause);
        emitter.tryOnError(cause);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (gatt == null) {
            gatt = g;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (!connected && !closed) {
                connected = true;
                device.setState(RxBleConnectionState.CONNECTED);
                emitter.onNext(this);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            close(new IllegalStateException("Disconnected from " + device.getMacAddress() + ", GATT status " + status));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        onResult(status, new RxBleDeviceServices(g.getServices()));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        onResult(status, descriptor);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        onResult(status, characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        changes.onNext(new Object[]{characteristic.getUuid(), value.clone()});
    }

    /** Before Android 13 only this form is called, with the value already set on the characteristic. */
    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        changes.onNext(new Object[]{characteristic.getUuid(), characteristic.getValue().clone()});
    }

    @Override
    public Single<RxBleDeviceServices> discoverServices() {
        return Single.defer(() -> {
            BluetoothGatt g = gatt;
            if (g != null && !g.getServices().isEmpty()) {
                return Single.just(new RxBleDeviceServices(g.getServices()));
            }
            return enqueue(() -> gatt.discoverServices()).map(services -> (RxBleDeviceServices) services);
        });
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid) {
        return setup(characteristicUuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(UUID characteristicUuid) {
        return setup(characteristicUuid, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /**
     * Each subscription turns notifications on and writes the descriptor on its own, and disposing
     * any one of them turns them off for the characteristic even while other subscribers still
     * listen; RxAndroidBle instead shares one setup per characteristic among its subscribers and
     * disables it only when the last one leaves.
     */
    private Observable<Observable<byte[]>> setup(UUID characteristicUuid, byte[] enable) {
        return Observable.defer(() -> {
            BluetoothGatt g = gatt;
            BluetoothGattCharacteristic characteristic = RxBleDeviceServices.find(g.getServices(), characteristicUuid);
            BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIGURATION);
            if (descriptor == null) {
                return Observable.error(new IllegalStateException("No client configuration for " + characteristicUuid));
            }
            if (!g.setCharacteristicNotification(characteristic, true)) {
                return Observable.error(new IllegalStateException("Notification refused for " + characteristicUuid));
            }
            Observable<byte[]> values = changes
                    .filter(change -> characteristicUuid.equals(change[0]))
                    .map(change -> (byte[]) change[1]);
            return writeDescriptor(descriptor, enable)
                    .map(written -> values)
                    .toObservable()
                    .concatWith(Observable.never())
                    .doOnDispose(() -> {
                        if (!closed) {
                            g.setCharacteristicNotification(characteristic, false);
                            writeDescriptor(descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE).subscribe(done -> { }, e -> { });
                        }
                    });
        });
    }

    private Single<Object> writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        return enqueue(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
            }
            descriptor.setValue(value);
            return gatt.writeDescriptor(descriptor);
        });
    }

    @Override
    public Single<byte[]> writeCharacteristic(UUID characteristicUuid, byte[] data) {
        return Single.defer(() -> {
            BluetoothGattCharacteristic characteristic = RxBleDeviceServices.find(gatt.getServices(), characteristicUuid);
            if (characteristic == null) {
                return Single.error(new IllegalStateException("Characteristic not found: " + characteristicUuid));
            }
            return enqueue(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return gatt.writeCharacteristic(characteristic, data, characteristic.getWriteType()) == BluetoothStatusCodes.SUCCESS;
                }
                characteristic.setValue(data);
                return gatt.writeCharacteristic(characteristic);
            }).map(written -> data);
        });
    }

    /** Queues a GATT request; it succeeds with what the matching callback reports. */
    private Single<Object> enqueue(Callable<Boolean> request) {
        return Single.create(result -> {
            boolean refused;
            synchronized (this) {
                refused = closed;
                if (!refused) {
                    queue.add(new Operation(request, result));
                }
            }
            if (refused) {
                result.onError(new IllegalStateException("Connection to " + device.getMacAddress() + " closed"));
            } else {
                runNext();
            }
        });
    }

    /**
     * No timeout guards a started request here: if its callback never arrives, current stays set
     * and every later request waits until close(), whereas RxAndroidBle fails a GATT operation
     * whose callback does not come within its operation timeout.
     */
    private void runNext() {
        Operation operation;
        synchronized (this) {
            if (current != null || queue.isEmpty()) {
                return;
            }
            operation = current = queue.poll();
        }
        boolean started;
        try {
            started = !operation.result.isDisposed() && operation.request.call();
        } catch (Exception e) {
            started = false;
        }
        if (!started) {
            finish(operation, null, new IllegalStateException("GATT request not started"));
        }
    }

    private void onResult(int status, Object value) {
        Operation operation;
        synchronized (this) {
            operation = current;
        }
        if (operation != null) {
            finish(operation, value, status == BluetoothGatt.GATT_SUCCESS ? null : new IllegalStateException("GATT status " + status));
        }
    }

    private void finish(Operation operation, Object value, Throwable error) {
        synchronized (this) {
            if (current != operation) {
                return;
            }
            current = null;
        }
        if (error != null) {
            operation.result.tryOnError(error);
        } else {
            operation.result.onSuccess(value);
        }
        runNext();
    }
}
