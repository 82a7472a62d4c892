package com.torrotro.xlrelease.api.v1.forms;

/**
 * A new release from a template that starts at once.
 */
public class StartRelease extends CreateRelease {
}
