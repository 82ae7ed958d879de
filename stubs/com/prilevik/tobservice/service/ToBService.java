// Stand-in for the headset's ToB system service (component com.prilevik.tobservice /
// com.prilevik.tobservice.service.ToBService), written from the library's calls: the binder that
// Android hands to ToBServiceHelper's connection. It keeps what it is told and answers from that.
package com.prilevik.tobservice.service;

import static com.prilevik.tobservice.message.MessageConstant.METHOD;
import static com.prilevik.tobservice.message.MessageConstant.RESULT_CODE_TAG;
import static com.prilevik.tobservice.message.MessageConstant.VALUE_TAG;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.JsonArray;
import com.prilevik.tobservice.interfaces.IToBService;
import com.prilevik.tobservice.interfaces.IToBServiceCallback;
import com.prilevik.tobservice.message.BundleUtils;
import com.prilevik.tobservice.message.MessageConstant;
import com.prilevik.tobservice.message.MessageConstant.Method;
import com.prilevik.tobservice.message.MessageConstant.SetMarkerCallbackKey;
import com.prilevik.tobservice.model.MarkerInfo;
import com.prilevik.tobservice.model.PicoCastMediaFormat;
import com.prilevik.tobservice.model.ServiceVersion;
import com.prilevik.tobservice.model.SystemPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ToBService extends IToBService.Stub {
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 1;
    private static final int RESULT_OK = 0;

    private Float ipd;
    private int seeThroughFloor;
    private PicoCastMediaFormat castMediaFormat;
    private final Set<String> grantedPermissions = new TreeSet<>();
    private IToBServiceCallback markerCallback;

    private boolean alive = true;
    private final List<DeathRecipient> deathRecipients = new ArrayList<>();

    @Override
    public Bundle call(Bundle request) {
        String method = request.getString(METHOD);
        Bundle response = BundleUtils.asResponse(new Bundle());
        switch (method) {
            case Method.METHOD_SET_IPD:
                ipd = request.getFloat(VALUE_TAG);
                break;
            case Method.METHOD_CLEAR_IPD_CATCH:
                ipd = null;
                break;
            case Method.METHOD_GOTO_SEE_THROUGH_FLOOR_SETTING:
                seeThroughFloor = request.getInt(VALUE_TAG);
                break;
            case Method.METHOD_PICO_CAST_SET_MEDIA_FORMAT:
                castMediaFormat = BundleUtils.findIn(request, PicoCastMediaFormat.class);
                break;
            case Method.METHOD_SET_MARKER_INFO_CALLBACK:
                markerCallback = IToBServiceCallback.Stub.asInterface(
                        request.getBinder(SetMarkerCallbackKey.KEY_MARKER_INFO_BUNDLE_CALLBACK));
                break;
            case Method.METHOD_REQUEST_PERMISSION:
                // no user to ask here: the permission is granted and kept
                String permission = BundleUtils.findIn(request, SystemPermission.class).getPermission();
                grantedPermissions.add(permission);
                response.putBoolean(VALUE_TAG, grantedPermissions.contains(permission));
                break;
            case Method.METHOD_GET_SERVICE_VERSION:
                response = BundleUtils.asResponse(BundleUtils.zipJson(
                        new ServiceVersion(VERSION_NAME, VERSION_CODE).toEntity()));
                break;
            default:
                return MessageConstant.unSupportedBundle(method);
        }
        response.putString(METHOD, method);
        response.putInt(RESULT_CODE_TAG, RESULT_OK);
        return response;
    }

    /**
     * The headset's tracking detected these markers: they go to the registered marker callback.
     */
    public void markersDetected(MarkerInfo... markers) throws RemoteException {
        if (markerCallback == null) {
            return;
        }
        JsonArray contents = new JsonArray();
        for (MarkerInfo marker : markers) {
            contents.add(marker.toContent());
        }
        Bundle result = new Bundle();
        result.putString(SetMarkerCallbackKey.KEY_BUNDLE_MARKER_INFO, contents.toString());
        markerCallback.onResult(result);
    }

    // A local Binder never dies, so the death of the service's process, which the binder driver
    // reports to linked recipients, is kept here for the host to trigger with die().
    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        deathRecipients.add(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        // Gives false for a recipient that was never linked or was already removed, where
        // android.os.Binder's own unlinkToDeath on a local binder always returns true.
        return deathRecipients.remove(recipient);
    }

    @Override
    public boolean isBinderAlive() {
        return alive;
    }

    @Override
    public boolean pingBinder() {
        return alive;
    }

    public void die() {
        alive = false;
        for (DeathRecipient recipient : new ArrayList<>(deathRecipients)) {
            recipient.binderDied();
        }
    }

    @Override
    public String toString() {
        return "ipd=" + ipd + " seeThroughFloor=" + seeThroughFloor
                + " castMediaFormat=" + (castMediaFormat == null ? null : castMediaFormat.toContent())
                + " grantedPermissions=" + grantedPermissions + " markerCallback=" + (markerCallback != null);
    }
}
