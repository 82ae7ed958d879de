/*
 * Holds a version name and code that the proxy reads out of a response's DATA. Parser builds it
 * from the entity content with Gson, so versionName and versionCode must match the keys the
 * service writes. A key missing from the content leaves its field null or 0.
 */
package com.prilevik.tobservice.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prilevik.tobservice.annotation.MessageEntity;
import com.prilevik.tobservice.interfaces.IParser;
import com.prilevik.tobservice.interfaces.JsonMessage;

/**
 * The ToB service's version, answered to METHOD_GET_SERVICE_VERSION.
 */
@MessageEntity(name = "service_version", parser = ServiceVersion.Parser.class)
public class ServiceVersion implements JsonMessage {
    private String versionName;
    private int versionCode;

    public ServiceVersion(String versionName, int versionCode) {
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    public static class Parser implements IParser<ServiceVersion> {
        @Override
        public ServiceVersion parseContent(JsonObject content) {
            return new Gson().fromJson(content, ServiceVersion.class);
        }
    }
}
