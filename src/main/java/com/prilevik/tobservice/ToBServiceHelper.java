/*
 * Manages a single binding to a remote ToB service and hands out proxies to it. A caller binds
 * with bindTobService and can pass a BindCallBack. The ServiceConnection stores the binder, links
 * a death recipient and reports true. A disconnect or a binder death reports false, and a death
 * also rebinds through the stored application context. getServiceBinder is meant to be called
 * after the true callback, and unBindTobService drops the callback, unlinks the death recipient
 * and unbinds.
 */
package com.prilevik.tobservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.prilevik.tobservice.impl.ToBServiceProxyImpl;
import com.prilevik.tobservice.interfaces.IToBService;

/**
 * Title: ToBServiceHelper
 * <p>
 * Description: ToBService帮助类
 */
public class ToBServiceHelper {

    private static final String TAG = "ToBService";
    private Context mContext;
    /**
     * Created lazily by getInstance. The constructor is private, so getInstance is the only way to
     * get a helper.
     */
    private static ToBServiceHelper instance;
    /**
     * Only one callback is held at a time, so a later setBindCallBack or bindTobService(context,
     * callback) replaces the earlier one.
     */
    private BindCallBack mCallBack;
    /**
     * Set in onServiceConnected and never cleared on disconnect or death, so a stale binder can
     * stay here until the next connection. The liveness check in getServiceBinder is what catches
     * this.
     */
    private IToBService serviceBinder;

    public interface BindCallBack {
        void bindCallBack(Boolean bresult);
    }

    public void setBindCallBack(BindCallBack callback) {
        mCallBack = callback;
    }

    // 单例模式
    public static ToBServiceHelper getInstance() {
        if (instance == null) {
            instance = new ToBServiceHelper();
        }
        return instance;
    }

    private ToBServiceHelper() {
    }

    /**
     * 绑定服务
     */
    public void bindTobService(Context context, BindCallBack Callback) {
        mCallBack = Callback;
        bindTobService(context);
    }

    public void bindTobService(Context context) {
        Log.d(TAG, "bindTobService ");
        // The application context is kept so that rebinding from binderDied or getServiceBinder
        // does not hold an Activity and still works after the Activity is gone.
        mContext = context.getApplicationContext();

        ComponentName componentName = new ComponentName("com.prilevik.tobservice",
                "com.prilevik.tobservice.service.ToBService");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.setPackage(context.getPackageName());
        // BIND_AUTO_CREATE starts the service if it is not running. The result arrives later on
        // conn, so serviceBinder is still unset when this call returns.
        mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * 解绑服务
     */
    public void unBindTobService(Context context) {
        if (mCallBack != null) {
            mCallBack = null;
        }
        // The service was bound on the application context, which any context of the app gives.
        if (serviceBinder != null) {
            // Unlinking first stops binderDied from firing after the caller asked to unbind, so no
            // rebind is started.
            serviceBinder.asBinder().unlinkToDeath(mDeathRecipient, 0);
        }
        context.getApplicationContext().unbindService(conn);
    }

    /**
     * Returns null before the first connection, and when the binder has died and starts a rebind;
     * callers should retry after the bind callback reports true. Each call wraps the binder in a
     * new proxy.
     */
    public IToBService getServiceBinder() {
        if (serviceBinder == null) {
            Log.e(TAG, "getServiceBinder: 请先绑定ToBService");
            return null;
        } else if (!serviceBinder.asBinder().isBinderAlive() || !serviceBinder.asBinder().pingBinder()) {
            Log.e(TAG, "getServiceBinder: 与ToBService连接断开，需要重新绑定");
            bindTobService(mContext);
            return null;
        }
        return new ToBServiceProxyImpl(serviceBinder);
    }

    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected ");
            // asInterface yields null for a null binder. Otherwise success is reported only after
            // the death link has been tried.
            serviceBinder = IToBService.Stub.asInterface(binder);
            if (serviceBinder == null) {
                Log.e(TAG, "onServiceConnected: fail");
            } else {
                try {
                    Log.d(TAG, "serviceBinder linkToDeath");
                    // A RemoteException here means the service has already died. It is only
                    // printed, and the true callback still follows.
                    binder.linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (mCallBack != null) {
                    mCallBack.bindCallBack(true);
                }
                Log.e(TAG, "onServiceConnected: success");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: ");
            // This runs when the service process is lost unexpectedly. Android keeps the binding
            // and may call onServiceConnected again later.
            if (mCallBack != null) {
                mCallBack.bindCallBack(false);
            }
        }
    };

    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            Log.e(TAG, "binderDied ");
            if (mCallBack != null) {
                mCallBack.bindCallBack(false);
            }
            // If death arrives before any binder was stored, nothing happens. Otherwise the
            // recipient is unlinked and a new bind is started with the saved application context.
            if (serviceBinder != null) {
                serviceBinder.asBinder().unlinkToDeath(mDeathRecipient, 0);
                bindTobService(mContext);
            }

        }
    };

}
