/*
 * Stand-in for the maker's type-system annotation, which cannot be had here: marks a class (or an
 * interface) as a CI type named "prefix.SimpleName".
 */
package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Metadata {
    String label() default "";

    String description() default "Description unavailable";

    /** A virtual type has no instances of its own; abstract classes and interfaces are always virtual. */
    boolean virtual() default false;

    ConfigurationItemRoot root() default ConfigurationItemRoot.NESTED;

    /** The repository folder under which the CIs of a type live. */
    enum ConfigurationItemRoot {
        APPLICATIONS("Applications"), CONFIGURATION("Configuration"), NESTED(null);

        private final String rootNodeName;

        ConfigurationItemRoot(String rootNodeName) {
            this.rootNodeName = rootNodeName;
        }

        public String getRootNodeName() {
            return rootNodeName;
        }
    }
}
