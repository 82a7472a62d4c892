/*
 * Stand-in for the maker's type-system annotation, which cannot be had here: marks a field of a CI
 * class as a property. Its kind follows from the field's Java type.
 */
package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    String label() default "";

    String description() default "";

    String category() default "Common";

    boolean required() default false;

    boolean password() default false;

    boolean hidden() default false;

    /** On a CI property: the parent of this CI. On a collection of CIs: the children it contains. */
    boolean asContainment() default false;

    /** A CI property whose value is written inside this CI rather than referenced by id. */
    boolean nested() default false;

    /** Not written when the CI is serialized. */
    boolean isTransient() default false;

    boolean readonly() default false;

    /** The default as text: lists and sets comma-separated, maps as key:value pairs. */
    String defaultValue() default "";

    Size size() default Size.DEFAULT;

    int order() default 0;

    enum Size {
        DEFAULT, SMALL, MEDIUM, LARGE
    }
}
