package com.prilevik.tobservice.interfaces;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prilevik.tobservice.message.BundleUtils;
import com.prilevik.tobservice.message.MessageConstant.Data;

/**
 * A message entity carried in DATA as {"name": its MessageEntity name, "content": its fields}.
 */
public interface JsonMessage {

    default JsonObject toContent() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }

    default JsonObject toEntity() {
        JsonObject entity = new JsonObject();
        entity.addProperty(Data.DATA_NAME, BundleUtils.entityName(getClass()));
        entity.add(Data.DATA_CONTENT, toContent());
        return entity;
    }
}
