package com.torrotro.xlrelease.param;

import com.torrotro.xlrelease.repository.IdType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a String parameter of a REST resource: the parameter holds an id in its view form
 * ({@code Folder1-Release1}), which {@link IdParamConverterProvider} turns into the internal id of
 * the given kind ({@code Applications/Folder1/Release1}) before the method sees it.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface IdParam {
    IdType value() default IdType.DOMAIN;
}
