// SKELETON (to be replaced)
package com.prilevik.tobservice.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IToBService extends IInterface {
    abstract class Stub extends Binder implements IToBService {
        public static IToBService asInterface(IBinder obj) {
            return null;
        }
    }
}
