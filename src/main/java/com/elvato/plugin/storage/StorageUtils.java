package com.elvato.plugin.storage;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

    /** Free bytes of the internal storage that apps may use. */
    public static long getFreeInternalSpace() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }
}
