package com.prilevik.tobservice.interfaces;

import com.google.gson.JsonObject;

/**
 * Builds an entity from the "content" of its DATA element. Created through its no-arg constructor.
 */
public interface IParser<T extends JsonMessage> {
    T parseContent(JsonObject content);
}
