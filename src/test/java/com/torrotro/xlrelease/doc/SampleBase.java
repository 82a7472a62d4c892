/*
 * Abstract base configuration item for the documentation samples that gives every subclass a
 * required title property, declared through the metadata annotations.
 */
package com.torrotro.xlrelease.doc;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(description = "Base of the samples.")
public abstract class SampleBase extends BaseConfigurationItem {
    @Property(description = "The title.", required = true)
    String title;
}
