/*
 * Base for RxAndroidBle device managers. start builds a shared connection stream, watches
 * connection state and lets the subclass's processConnect subscribe, collecting every subscription
 * in one composite. disconnect pushes a trigger that ends the connection stream and disposes all
 * subscriptions. reconnectDevice simply runs start again. The connected flag is shared with
 * subclasses, and isConnected combines it with the library's own state.
 */
package com.elvato.plugin.ble;

import android.util.Log;

import com.jakewharton.rx3.ReplayingShare;
import com.polidea.rxandroidble3.RxBleClient;
import com.polidea.rxandroidble3.RxBleConnection;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

public abstract class RxBleManager {
    private static final String TAG = RxBleManager.class.getSimpleName();
    RxBleClient client;
    RxExtendedBluetoothDevice bleDevice;

    /**
     * Emitting on this subject completes the connection stream through takeUntil, which releases
     * the link.
     */
    private final PublishSubject<Boolean> disconnectTriggerSubject = PublishSubject.create();
    protected Observable<RxBleConnection> connectionObservable;

    protected CompositeDisposable compositeDisposable = new CompositeDisposable();

    // status of connection
    protected boolean connected = true;

    public RxBleManager(RxBleClient client, RxExtendedBluetoothDevice device) {
        this.client = client;
        bleDevice = device;
        Log.d(TAG, "RxBleManager created");
    }

    /**
     * establishConnection(false) connects directly without auto-connect. ReplayingShare shares one
     * connection among all subscribers and replays the latest one to late subscribers, so
     * processConnect and notification setup reuse the same link.
     */
    private Observable<RxBleConnection> prepareConnectionObservable() {
        return bleDevice.device
                .establishConnection(false)
                .takeUntil(disconnectTriggerSubject)
                .compose(ReplayingShare.instance());
    }

    public void start() {
        Log.d(TAG, "started manager");
        // setup connection
        compositeDisposable = new CompositeDisposable();
        connectionObservable = prepareConnectionObservable();
        // setup disconnection handler
        Disposable disposable = bleDevice.device.observeConnectionStateChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onConnectionStateChange);
        compositeDisposable.add(disposable);

        // process connection data reception
        final Disposable connectDisposable = processConnect();
        compositeDisposable.add(connectDisposable);
    }

    /*
     * Override this method to initialize the device,
     * e.g. read some data or write something to some Control Point
     */
    public abstract Disposable processConnect();


    protected abstract void onConnectionStateChange(RxBleConnection.RxBleConnectionState state);

    protected void onGetCharacteristicError(Throwable e, boolean restart) {
        Log.e(TAG, "error getting characteristic " + e + " restart? " + restart);
        // With restart, the link is dropped and start builds a new connection. Without restart,
        // the error is only logged.
        if (restart) {
            disconnect();
            reconnectDevice();
        }
    }

    protected void onNotificationSetupFailure(Throwable e) {
        Log.e(TAG, "notification setup failure " + e);
        e.printStackTrace();
    }

    protected void onConnectionFinished() {
        Log.e(TAG, "connection finished!");
    }

    protected void onConnectionFailure(Throwable e) {
        Log.e(TAG, "connection failure! " + e);
        // The failure is reported as a disconnect only when the flag is already false. While the
        // flag is still set, the failure is only logged.
        if (!connected) {
            onDisconnected();
        }
    }

    protected void onDisconnected() {
        connected = false;
    }

    public void reconnectDevice() {
        Log.d(TAG, "reconnect device");
        start();
    }

    public boolean isConnected() {
        return connected && bleDevice.device.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        disconnectTriggerSubject.onNext(true);
        // After dispose, the next start must create a new composite, which it does.
        compositeDisposable.dispose();
        compositeDisposable.clear();
        connected = false;
    }
}
