// SKELETON (to be replaced)
package com.prilevik.tobservice.interfaces;

import com.google.gson.JsonObject;

public interface IParser<T extends JsonMessage> {
    T parseContent(JsonObject content);
}
