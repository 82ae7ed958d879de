package com.prilevik.tobservice.annotation;

import com.prilevik.tobservice.interfaces.IParser;
import com.prilevik.tobservice.interfaces.JsonMessage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a message entity: name is its "name" in a DATA element, parser builds it from the element's
 * "content" (BundleUtils.entityName and BundleUtils.parser read both).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageEntity {
    String name();

    Class<? extends IParser<? extends JsonMessage>> parser();
}
