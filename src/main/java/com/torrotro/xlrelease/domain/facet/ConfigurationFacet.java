package com.torrotro.xlrelease.domain.facet;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * A facet that users create, change and search through the facet API (reporting records, by
 * contrast, are only added).
 */
@Metadata(description = "A facet that users create, change and search.")
public class ConfigurationFacet extends Facet {

    public ConfigurationFacet() {
    }
}
