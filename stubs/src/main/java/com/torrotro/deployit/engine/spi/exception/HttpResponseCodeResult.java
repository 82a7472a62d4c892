/*
 * Stand-in for the maker's annotation, which cannot be had here: on an exception class, the HTTP
 * status the REST layer answers that exception with.
 */
package com.torrotro.deployit.engine.spi.exception;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpResponseCodeResult {
    int statusCode();
}
