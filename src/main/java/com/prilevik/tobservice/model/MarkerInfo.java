package com.prilevik.tobservice.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prilevik.tobservice.annotation.MessageEntity;
import com.prilevik.tobservice.interfaces.IParser;
import com.prilevik.tobservice.interfaces.JsonMessage;
import com.prilevik.tobservice.message.MessageConstant.SetMarkerCallbackKey;

/**
 * A marker the headset detected: its id and position. The marker callback receives them as a JSON
 * array of contents under SetMarkerCallbackKey.KEY_BUNDLE_MARKER_INFO.
 */
@MessageEntity(name = SetMarkerCallbackKey.KEY_BUNDLE_MARKER_INFO, parser = MarkerInfo.Parser.class)
public class MarkerInfo implements JsonMessage {
    private int id;
    private float x;
    private float y;
    private float z;

    public MarkerInfo(int id, float x, float y, float z) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static class Parser implements IParser<MarkerInfo> {
        @Override
        public MarkerInfo parseContent(JsonObject content) {
            return new Gson().fromJson(content, MarkerInfo.class);
        }
    }
}
