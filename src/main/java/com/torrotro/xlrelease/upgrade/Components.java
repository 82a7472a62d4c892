/*
 * Holds three component identifier strings as public constants.
 */
package com.torrotro.xlrelease.upgrade;

public class Components {

    public static final String XL_RELEASE_COMPONENT = "xl-release";
    public static final String XL_RELEASE_QUARTZ = "xlr-quartz-module";
    public static final String XL_RELEASE_PLUGIN_MANAGER = "xlr-xlpm-module";
}
