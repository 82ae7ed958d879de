/*
 * Defines the keys, type codes and method names shared by both sides of the Bundle message
 * protocol. It also builds the response returned when one side does not handle a method.
 */
package com.prilevik.tobservice.message;

import android.os.Bundle;

import com.google.gson.JsonObject;

public final class MessageConstant {

    /*************************公共key定义***************************/
    public static final int ERROR_CODE_UNSUPPORTED = -1;
    public static final String METHOD = "method";
    public static final String DATA = "data";
    public static final String TYPE = "type";
    public static final String ERROR = "error";
    public static final String VALUE_TAG = "value";
    public static final String EXTENSION_BIT_KEY = "extension_bit";
    public static final String RESULT_CODE_TAG = "key_result_code";

    /*************************END公共key定义***************************/

    private static JsonObject unsupportJson = new JsonObject();
    static {

        // Built once, when the class loads. The same object serves every unsupported reply.
        unsupportJson.addProperty(MessageConstant.ERROR , ERROR_CODE_UNSUPPORTED );
        unsupportJson.addProperty("errorMsg" , "unsupported message , check method in both side");
    }

    /**
     * Echoes the caller's method name and marks the bundle as a response, so the receiver can tell
     * which request failed.
     */
    public static Bundle unSupportedBundle(String method) {
        Bundle bundle = new Bundle();
        bundle.putString(MessageConstant.METHOD, method);
        bundle.putInt(MessageConstant.TYPE, MessageConstant.Type.TYPE_RESPONSE);
        bundle.putInt(MessageConstant.ERROR, ERROR_CODE_UNSUPPORTED);
        String jsonStr = unsupportJson.toString();
        // DATA here is a JSON object rather than an array, so BundleUtils.findIn returns null for
        // this bundle. The ERROR key is what identifies the failure.
        bundle.putString(DATA, jsonStr);
        return bundle;
    }

    /**
     * These are the field names inside each element of the DATA array. findIn matches DATA_NAME
     * against the entity name and parses DATA_CONTENT.
     */
    public static class Data {

        public static final String DATA_NAME = "name";
        public static final String DATA_CONTENT = "content";
        public static final String DATA_VALUE = "value";
    }

    /**
     * These are the values written under TYPE by BundleUtils.asRequest and asResponse.
     */
    public static class Type {
        public static final int TYPE_REQUEST = 1;
        public static final int TYPE_RESPONSE = 2;
    }



    public static class Method {
        public static final String SCHEMA = "method://";
        public static final String METHOD_GET_SERVICE_VERSION = SCHEMA + "get_service_version";

        public static final String METHOD_REQUEST_PERMISSION = SCHEMA + "request_system_permission";

        public static final String METHOD_SET_IPD = SCHEMA + "set_ipd";

        public static final String METHOD_GOTO_SEE_THROUGH_FLOOR_SETTING = SCHEMA +"goto_see_through_floor_setting";

        public static final String METHOD_SET_CUSTOMIZED_TAB = SCHEMA + "set_customized_tab";

        public static final String METHOD_GET_CUSTOMIZED_TAB = SCHEMA + "get_customized_tab";

        public static final String METHOD_CLEAR_IPD_CATCH = SCHEMA + "clear_ipd_catch";

        public static final String METHOD_SET_MARKER_INFO_CALLBACK = SCHEMA + "set_marker_info_callback";

        public static final String METHOD_PICO_CAST_SET_MEDIA_FORMAT = SCHEMA + "pico_cast_set_media_format";
        
    }

    public static class PicoCastKey {
        public static final String KEY_MEDIA_FORMAT = "media_format";
    }

    

    /**
     * These are the keys used when the marker info callback is registered and when marker data is
     * delivered in a Bundle.
     */
    public static class SetMarkerCallbackKey{
        public static final String KEY_MARKER_INFO_BUNDLE_CALLBACK = "markerInfoBundleCallback";
        public static final String KEY_BUNDLE_MARKER_INFO = "marker_info";
    }

}
