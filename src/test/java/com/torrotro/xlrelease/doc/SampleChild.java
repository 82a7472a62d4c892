/*
 * Sample configuration item that is held by containment inside a SampleCi through its parent
 * property, and adds one free-text note property.
 */
package com.torrotro.xlrelease.doc;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(description = "A child of a sample.")
public class SampleChild extends BaseConfigurationItem {
    @Property(asContainment = true)
    SampleCi parent;
    @Property
    String note;
}
