// A replacement for RxAndroidBle (which no registry here serves): one remote device, its connection and its state.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.polidea.rxandroidble3.RxBleConnection.RxBleConnectionState;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

public class RxBleDevice {
    private final Context context;
    private final BluetoothDevice device;
    private final Subject<RxBleConnectionState> stateChanges = PublishSubject.<RxBleConnectionState>create().toSerialized();
    private final AtomicBoolean connectionOpen = new AtomicBoolean();
    private volatile RxBleConnectionState state = RxBleConnectionState.DISCONNECTED;

    RxBleDevice(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public String getName() {
        return device.getName();
    }

    public String getMacAddress() {
        return device.getAddress();
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /**
     * Connects with connectGatt and emits the connection once the device is connected; the
     * Observable fails when the link drops; disposing it disconnects and closes the GATT. One
     * connection at a time: a second subscription fails while the first is open.
     */
    public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
        return Observable.create(emitter -> {
            if (!connectionOpen.compareAndSet(false, true)) {
                emitter.onError(new IllegalStateException("Already connected to " + getMacAddress()));
                return;
            }
            RxBleConnectionImpl connection = new RxBleConnectionImpl(this, emitter);
            emitter.setCancellable(() -> connection.close(null));
            setState(RxBleConnectionState.CONNECTING);
            try {
                connection.connect(context, device, autoConnect);
            } catch (RuntimeException e) {
                connection.close(e);
            }
        });
    }

    /** Changes from now on (the current state is not replayed). */
    public Observable<RxBleConnectionState> observeConnectionStateChanges() {
        return stateChanges;
    }

    public RxBleConnectionState getConnectionState() {
        return state;
    }

    synchronized void setState(RxBleConnectionState newState) {
        if (state != newState) {
            state = newState;
            stateChanges.onNext(newState);
        }
    }

    void connectionClosed() {
        setState(RxBleConnectionState.DISCONNECTED);
        connectionOpen.set(false);
    }
}
