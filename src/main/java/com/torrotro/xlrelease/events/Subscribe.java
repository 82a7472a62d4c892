package com.torrotro.xlrelease.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.engio.mbassy.listener.Handler;

/**
 * Marks a method of a listener that the event bus calls with the events of its parameter type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Handler
public @interface Subscribe {
}
