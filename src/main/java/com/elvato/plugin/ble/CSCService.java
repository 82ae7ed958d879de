// SKELETON (to be replaced)
package com.elvato.plugin.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import no.nordicsemi.android.log.ILogSession;

public class CSCService extends Service {
    public class CSCBinder extends Binder {
        public ILogSession getLogSession() { return null; }

        public String getDeviceName() { return null; }

        public boolean isConnected() { return false; }

        public void disconnect() {}

        public void setDifficulty(int value) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CSCBinder();
    }
}
