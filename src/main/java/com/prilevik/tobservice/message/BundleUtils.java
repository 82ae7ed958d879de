/*
 * Packs and unpacks the Bundles used as messages: a METHOD string, an int TYPE set by asRequest or
 * asResponse, and a DATA string holding a JSON array of objects. zipJson writes that array. findIn
 * reads it back, picks the object whose name matches the target class's MessageEntity name, and
 * turns its content into an instance with the parser class named by that annotation. simpleValue
 * reads one typed value stored under VALUE_TAG.
 */
package com.prilevik.tobservice.message;

import static com.prilevik.tobservice.message.MessageConstant.DATA;
import static com.prilevik.tobservice.message.MessageConstant.METHOD;
import static com.prilevik.tobservice.message.MessageConstant.TYPE;
import static com.prilevik.tobservice.message.MessageConstant.VALUE_TAG;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilevik.tobservice.annotation.MessageEntity;
import com.prilevik.tobservice.interfaces.IParser;
import com.prilevik.tobservice.interfaces.JsonMessage;
import com.prilevik.tobservice.message.MessageConstant.Data;
import com.prilevik.tobservice.message.MessageConstant.Type;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class BundleUtils {

    /**
     * A null bundle gives an empty string, but a bundle without METHOD gives null from getString.
     */
    static String method(Bundle bundle) {
        if (bundle == null) {
            return "";
        }
        return bundle.getString(METHOD);
    }

    /**
     * Any exception while parsing is only printed, so a missing DATA key, or text that is not a
     * JSON array, returns null. An unsupported-method bundle stores an object under DATA, so it
     * also returns null here.
     */
    static JsonArray data(Bundle bundle) {
        String data = bundle.getString(DATA);
        JsonArray result = null;

        try {
            result = JsonParser.parseString(data).getAsJsonArray();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }




    /**
     * The getter is chosen by the requested class, and any other class returns null. A missing key
     * gives the Bundle default, such as 0 or false.
     */
    public static <T> Object simpleValue(Bundle bundle, Class<T> clazz ) {
        Object result = null;
        if( clazz == Integer.class || clazz == int.class) {
            result = bundle.getInt(VALUE_TAG);

        } else if( clazz == String.class) {
            result = bundle.getString(VALUE_TAG);

        } else if(  clazz == Boolean.class || clazz == boolean.class ) {
            result = bundle.getBoolean(VALUE_TAG);

        } else if(  clazz == Float.class || clazz == float.class || clazz == double.class) {
            result = bundle.getFloat(VALUE_TAG);

        } else if( clazz == Long.class || clazz == long.class) {
            result = bundle.getLong(VALUE_TAG);
        }

        return result;
    }


    /**
     * 将多个Json数据合并到Bundle中
     */
    public static Bundle zipJson(JsonObject... objects) {
        // A null varargs array gives a bundle with no DATA key, which data() then reads as null.
        if (objects == null) {
            return new Bundle();
        }
        JsonArray datas = new JsonArray();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Arrays.stream(objects)
                    .forEach(e -> {
                        datas.add(e);
                    });
        }

        Bundle bundle = new Bundle();
        // DATA holds the objects in argument order, for example zipJson(a, b) stores "[a,b]" as
        // text.
        bundle.putString(DATA, datas.toString());

        return bundle;
    }


    /**
     * Marks the bundle in place and returns the same instance, so it can be chained after zipJson.
     */
    public static Bundle asRequest(Bundle request){
        request.putInt(TYPE, Type.TYPE_REQUEST);
        return request;
    }


    public static Bundle asResponse(Bundle response){
        response.putInt(TYPE, Type.TYPE_RESPONSE);
        return response;
    }


    /**
     * Uses the first MessageEntity annotation found. A class without one yields "", which findIn
     * treats as not a message.
     */
    public static String entityName(Class<?> clazz) {

        return Arrays.stream(clazz.getAnnotations())
                .filter( e -> e instanceof MessageEntity)
                .map( e -> (MessageEntity)e )
                .map( MessageEntity::name)
                .findFirst()
                .orElse("");
    }

    /**
     * Creates a new parser on each call through the annotated class's no-argument constructor.
     * Reflective failures are rethrown unchecked, and a class without the annotation yields null.
     */
    @SuppressWarnings("unchecked")
    public static <T> IParser<?> parser(Class<T> clazz) {

        Optional<Class<? extends IParser<? extends JsonMessage>>> optional =
                Arrays.stream(clazz.getAnnotations())
                .filter( e -> e instanceof MessageEntity)
                .map( (e) -> (MessageEntity)e )
                .map( MessageEntity::parser)
                .findFirst();

        try {
            if( optional.isPresent()) {
                return optional.get().newInstance();
            }

        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);

        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }

        return null;
    }



    /**
     * Every element is scanned and a later match overwrites an earlier one, so the last matching
     * entry wins. A match whose content is not an object, or whose parser returns null, leaves any
     * earlier result in place.
     */
    public static <T> T findIn(Bundle from, Class<T> target) {
        JsonArray all = data(from);
        if (all == null) {
            return null;
        }
        String entityName = entityName(target);
        if (TextUtils.isEmpty(entityName)) {
            return null;
        }
        // The lambda cannot assign a local variable, so the match is held in this reference.
        AtomicReference<T> reference = new AtomicReference<>();
        all.forEach(jsonElement -> {
            if (jsonElement instanceof JsonObject) {
                // check name
                JsonObject msg = (JsonObject) jsonElement;
                if (msg.has(Data.DATA_NAME)) {
                    String name = msg.get(Data.DATA_NAME).getAsString();
                    if (entityName.equals(name)) {
                        // 成员 name 存在 ,并且和 传进来的目标名称一致
                        JsonObject content = msg.get(Data.DATA_CONTENT) instanceof JsonObject ? msg.getAsJsonObject(Data.DATA_CONTENT) : null;
                        if (content != null) {
                            IParser<?> parser = parser(target);
                            if (parser != null) {
                                JsonMessage entity = parser.parseContent(content);
                                if (entity != null) {
                                    // Throws ClassCastException if the annotated parser produces a
                                    // type other than target.
                                    reference.set(target.cast(entity));
                                }
                            }
                        }
                    }
                }
            }
        });

        if (reference.get() != null) {
            return reference.get();
        }

        return null;
    }

}
