// SKELETON (to be replaced)
package com.prilevik.tobservice.impl;

import android.os.IBinder;

import com.prilevik.tobservice.interfaces.IToBService;
import com.prilevik.tobservice.interfaces.IToBServiceProxy;
import com.prilevik.tobservice.model.MarkerInfo;
import com.prilevik.tobservice.model.PicoCastMediaFormat;
import com.prilevik.tobservice.model.ServiceVersion;
import com.prilevik.tobservice.model.SystemPermission;

import java.util.function.Consumer;

public class ToBServiceProxyImpl implements IToBServiceProxy {
    private final IToBService service;

    public ToBServiceProxyImpl(IToBService service) {
        this.service = service;
    }

    public IBinder asBinder() { return service.asBinder(); }

    public void pbsSetIPD(float ipd, Consumer<Integer> callback) {}

    public ServiceVersion pbsGetServiceVersionLocked() { return null; }

    public void pbsRequestSystemPermissionAsync(SystemPermission permission, boolean blockRequest, Consumer<Boolean> callback) {}

    public int clearIPDCatch(int code) { return 0; }

    public int gotoSeeThroughFloorSetting(int floor) { return 0; }

    public int setMarkerInfoCallback(Consumer<MarkerInfo[]> consumer) { return 0; }

    public int setPicoCastMediaFormat(PicoCastMediaFormat mediaFormat, int code) { return 0; }
}
