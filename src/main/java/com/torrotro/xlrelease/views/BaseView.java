/*
 * Contract for views that accept extension views and synthetic properties, each keyed by name.
 */
package com.torrotro.xlrelease.views;

import java.util.Map;

public interface BaseView {
    void setExtensions(Map<String, ReleaseExtensionView> extensions);

    void setSyntheticProperties(Map<String, Object> syntheticProperties);
}
