/*
 * Carries width, height and bitrate as the content of a media-format entity. JsonMessage.toEntity
 * writes the three private fields with Gson, and Parser rebuilds an instance from such content
 * with Gson. The field names are therefore the JSON keys on both sides, and renaming a field
 * changes what the service receives.
 */
package com.prilevik.tobservice.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prilevik.tobservice.annotation.MessageEntity;
import com.prilevik.tobservice.interfaces.IParser;
import com.prilevik.tobservice.interfaces.JsonMessage;
import com.prilevik.tobservice.message.MessageConstant.PicoCastKey;

/**
 * The media format of screen casting, set with METHOD_PICO_CAST_SET_MEDIA_FORMAT.
 */
@MessageEntity(name = PicoCastKey.KEY_MEDIA_FORMAT, parser = PicoCastMediaFormat.Parser.class)
public class PicoCastMediaFormat implements JsonMessage {
    private int width;
    private int height;
    private int bitrate;

    public PicoCastMediaFormat(int width, int height, int bitrate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    public static class Parser implements IParser<PicoCastMediaFormat> {
        @Override
        public PicoCastMediaFormat parseContent(JsonObject content) {
            return new Gson().fromJson(content, PicoCastMediaFormat.class);
        }
    }
}
