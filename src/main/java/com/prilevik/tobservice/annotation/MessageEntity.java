// SKELETON (to be replaced)
package com.prilevik.tobservice.annotation;

import com.prilevik.tobservice.interfaces.IParser;
import com.prilevik.tobservice.interfaces.JsonMessage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MessageEntity {
    String name();

    Class<? extends IParser<? extends JsonMessage>> parser();
}
