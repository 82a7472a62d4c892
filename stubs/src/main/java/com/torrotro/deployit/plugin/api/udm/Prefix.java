/*
 * Stand-in for the maker's type-system annotation, which cannot be had here: the type-name prefix
 * of the CI classes in a package and its sub-packages.
 */
package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface Prefix {
    String value();
}
