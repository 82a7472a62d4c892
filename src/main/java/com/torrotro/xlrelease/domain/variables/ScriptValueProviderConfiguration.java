package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * A value provider whose values a script computes; the script and its input properties come with
 * the concrete type.
 */
@Metadata(virtual = true, description = "A value provider whose values a script computes.")
public abstract class ScriptValueProviderConfiguration extends ValueProviderConfiguration {

    protected ScriptValueProviderConfiguration() {
    }
}
