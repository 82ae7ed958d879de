/*
 * Maps the typed IToBServiceProxy calls onto Bundle round trips over the IToBService binder: each
 * method builds its request with request(), adds at most one plain argument, sends it with
 * service.call and converts the response. Methods that return a status go through resultCode and
 * never throw, while pbsGetServiceVersionLocked and pbsRequestSystemPermissionAsync let
 * RemoteException propagate. setMarkerInfoCallback is the one method whose consumer runs later,
 * each time the service calls the binder it registered.
 */
package com.prilevik.tobservice.impl;

import static com.prilevik.tobservice.message.MessageConstant.ERROR;
import static com.prilevik.tobservice.message.MessageConstant.ERROR_CODE_UNSUPPORTED;
import static com.prilevik.tobservice.message.MessageConstant.METHOD;
import static com.prilevik.tobservice.message.MessageConstant.RESULT_CODE_TAG;
import static com.prilevik.tobservice.message.MessageConstant.VALUE_TAG;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilevik.tobservice.interfaces.IParser;
import com.prilevik.tobservice.interfaces.IToBService;
import com.prilevik.tobservice.interfaces.IToBServiceCallback;
import com.prilevik.tobservice.interfaces.IToBServiceProxy;
import com.prilevik.tobservice.interfaces.JsonMessage;
import com.prilevik.tobservice.message.BundleUtils;
import com.prilevik.tobservice.message.MessageConstant.Method;
import com.prilevik.tobservice.message.MessageConstant.SetMarkerCallbackKey;
import com.prilevik.tobservice.model.MarkerInfo;
import com.prilevik.tobservice.model.PicoCastMediaFormat;
import com.prilevik.tobservice.model.ServiceVersion;
import com.prilevik.tobservice.model.SystemPermission;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Sends each call as a request Bundle (METHOD, TYPE request, entities in DATA, a plain argument
 * under VALUE_TAG) and reads the response: entities with findIn, values with simpleValue, status
 * codes under RESULT_CODE_TAG. A method the service does not know gives ERROR_CODE_UNSUPPORTED.
 */
public class ToBServiceProxyImpl implements IToBServiceProxy {

    /**
     * Log tag, used only when resultCode catches a RemoteException.
     */
    private static final String TAG = "ToBServiceProxy";
    private final IToBService service;

    public ToBServiceProxyImpl(IToBService service) {
        this.service = service;
    }

    @Override
    public IBinder asBinder() {
        return service.asBinder();
    }

    @Override
    public Bundle call(Bundle request) throws RemoteException {
        // Passes a prebuilt Bundle straight through, without the unsupported check or the
        // RemoteException handling that resultCode adds.
        return service.call(request);
    }

    /**
     * Turns each entity into its {name, content} JSON with toEntity, joins them with zipJson into
     * one request Bundle, then adds the method name; the caller puts any plain argument
     * afterwards.
     */
    private static Bundle request(String method, JsonMessage... entities) {
        Bundle request = BundleUtils.asRequest(BundleUtils.zipJson(
                Arrays.stream(entities).map(JsonMessage::toEntity).toArray(JsonObject[]::new)));
        request.putString(METHOD, method);
        return request;
    }

    private static boolean unsupported(Bundle response) {
        // Bundle.getInt gives 0 for a missing ERROR key, so a response without it counts as
        // supported unless ERROR_CODE_UNSUPPORTED is 0.
        return response.getInt(ERROR) == ERROR_CODE_UNSUPPORTED;
    }

    /**
     * The service's status code; ERROR_CODE_UNSUPPORTED also when the service cannot be reached.
     */
    private int resultCode(Bundle request) {
        try {
            Bundle response = service.call(request);
            // The unsupported check comes first, so an unsupported reply never passes on its
            // RESULT_CODE_TAG, which getInt would read as 0 if absent.
            return unsupported(response) ? ERROR_CODE_UNSUPPORTED : response.getInt(RESULT_CODE_TAG);
        } catch (RemoteException e) {
            // Logged under the method name and swallowed, so the status-returning methods never
            // throw.
            Log.e(TAG, request.getString(METHOD), e);
            return ERROR_CODE_UNSUPPORTED;
        }
    }

    @Override
    public void pbsSetIPD(float ipd, Consumer<Integer> callback) {
        Bundle request = request(Method.METHOD_SET_IPD);
        request.putFloat(VALUE_TAG, ipd);
        // The callback runs on the calling thread before pbsSetIPD returns, and gets
        // ERROR_CODE_UNSUPPORTED also when the binder call failed.
        callback.accept(resultCode(request));
    }

    @Override
    public ServiceVersion pbsGetServiceVersionLocked() throws RemoteException {
        // Unlike resultCode, a RemoteException propagates here, and an unsupported method gives
        // null instead of a code.
        Bundle response = service.call(request(Method.METHOD_GET_SERVICE_VERSION));
        return unsupported(response) ? null : BundleUtils.findIn(response, ServiceVersion.class);
    }

    @Override
    public void pbsRequestSystemPermissionAsync(SystemPermission permission, boolean blockRequest,
                                                Consumer<Boolean> callback) throws RemoteException {
        Bundle request = request(Method.METHOD_REQUEST_PERMISSION, permission);
        request.putBoolean(VALUE_TAG, blockRequest);
        Bundle response = service.call(request);
        // The && short-circuits, so simpleValue is read only from a supported response, and an
        // unsupported method yields false.
        callback.accept(!unsupported(response) && (Boolean) BundleUtils.simpleValue(response, Boolean.class));
    }

    @Override
    public int clearIPDCatch(int code) {
        Bundle request = request(Method.METHOD_CLEAR_IPD_CATCH);
        request.putInt(VALUE_TAG, code);
        return resultCode(request);
    }

    @Override
    public int gotoSeeThroughFloorSetting(int floor) {
        Bundle request = request(Method.METHOD_GOTO_SEE_THROUGH_FLOOR_SETTING);
        request.putInt(VALUE_TAG, floor);
        return resultCode(request);
    }

    /**
     * The service keeps the callback binder and sends each set of detected markers to it.
     */
    @Override
    public int setMarkerInfoCallback(Consumer<MarkerInfo[]> consumer) {
        Bundle request = request(Method.METHOD_SET_MARKER_INFO_CALLBACK);
        // The stub is a binder the service can call across processes; the consumer stays reachable
        // through it for as long as the service holds it.
        request.putBinder(SetMarkerCallbackKey.KEY_MARKER_INFO_BUNDLE_CALLBACK, new IToBServiceCallback.Stub() {
            @Override
            public void onResult(Bundle result) {
                // getAsJsonArray throws IllegalStateException when the payload is JSON but not an
                // array.
                JsonArray contents = JsonParser.parseString(
                        result.getString(SetMarkerCallbackKey.KEY_BUNDLE_MARKER_INFO)).getAsJsonArray();
                IParser<?> parser = BundleUtils.parser(MarkerInfo.class);
                MarkerInfo[] markers = new MarkerInfo[contents.size()];
                for (int i = 0; i < markers.length; i++) {
                    markers[i] = (MarkerInfo) parser.parseContent(contents.get(i).getAsJsonObject());
                }
                // The consumer runs inside onResult, on whatever thread delivers the binder call,
                // not necessarily the one that registered it.
                consumer.accept(markers);
            }
        });
        // Only the registration status is returned; markers arrive later through onResult.
        return resultCode(request);
    }

    @Override
    public int setPicoCastMediaFormat(PicoCastMediaFormat mediaFormat, int code) {
        Bundle request = request(Method.METHOD_PICO_CAST_SET_MEDIA_FORMAT, mediaFormat);
        request.putInt(VALUE_TAG, code);
        return resultCode(request);
    }
}
