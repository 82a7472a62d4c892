/*
 * Holds one feature setting as a FeatureSettings type described through the Metadata and Property
 * annotations, so the setting is off both from the Java field default and from the property's
 * declared default.
 */
package com.torrotro.xlrelease.features.settings;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.configuration.FeatureSettings;

/**
 * Custom script tasks: whether a failed run keeps the output properties its script set.
 */
@Metadata(description = "Custom script tasks.")
public class CustomScriptTaskSettings extends FeatureSettings {

    @Property(description = "Keep the output properties of a custom script task whose script failed.", defaultValue = "false")
    private boolean preserveOutputVariables;

    public CustomScriptTaskSettings() {
    }

    /**
     * Boxes the primitive field, so callers always get TRUE or FALSE and never null.
     */
    public Boolean preserveOutputVariables() {
        return preserveOutputVariables;
    }

    public void setPreserveOutputVariables(boolean preserveOutputVariables) {
        this.preserveOutputVariables = preserveOutputVariables;
    }
}
