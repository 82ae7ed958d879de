/*
 * Adds calls on top of IToBService for cases its own methods do not cover. Some of them deliver
 * results through Consumer callbacks instead of return values, and others take or return int
 * codes. ToBServiceHelper.getServiceBinder returns an implementation of this interface that wraps
 * the connected binder.
 */
package com.prilevik.tobservice.interfaces;

import android.os.RemoteException;

import com.prilevik.tobservice.model.MarkerInfo;
import com.prilevik.tobservice.model.PicoCastMediaFormat;
import com.prilevik.tobservice.model.ServiceVersion;
import com.prilevik.tobservice.model.SystemPermission;

import java.util.function.Consumer;

/**
 * 在IToBService相关方法无法满足需求时，用于补充的一些接口
 */
public interface IToBServiceProxy extends IToBService {

    /**
     * ipd设置
     * @param callback 设置结果回调
     */
    public void pbsSetIPD(float ipd, Consumer<Integer> callback);

    public ServiceVersion pbsGetServiceVersionLocked() throws RemoteException;

    public void pbsRequestSystemPermissionAsync(SystemPermission permission,
                                                boolean blockRequest, Consumer<Boolean> callback) throws RemoteException;


    public int clearIPDCatch(int code);

    public int gotoSeeThroughFloorSetting(int floor);

    public int setMarkerInfoCallback(Consumer<MarkerInfo[]> consumer);

    public int setPicoCastMediaFormat(PicoCastMediaFormat mediaFormat, int code);

}
