/*
 * Wraps one permission string sent as the entity of a permission request. Through toEntity, Gson
 * writes the single field under the key "permission", and Parser reads it back the same way.
 * getPermission is the only accessor.
 */
package com.prilevik.tobservice.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prilevik.tobservice.annotation.MessageEntity;
import com.prilevik.tobservice.interfaces.IParser;
import com.prilevik.tobservice.interfaces.JsonMessage;

/**
 * The system permission an app requests with METHOD_REQUEST_PERMISSION.
 */
@MessageEntity(name = "system_permission", parser = SystemPermission.Parser.class)
public class SystemPermission implements JsonMessage {
    private String permission;

    public SystemPermission(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }

    public static class Parser implements IParser<SystemPermission> {
        @Override
        public SystemPermission parseContent(JsonObject content) {
            return new Gson().fromJson(content, SystemPermission.class);
        }
    }
}
