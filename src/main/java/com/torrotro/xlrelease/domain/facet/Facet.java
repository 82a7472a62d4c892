package com.torrotro.xlrelease.domain.facet;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Extra data attached to a task. A facet type with a {@code scriptLocation} property is checked by
 * running that script.
 */
@Metadata(virtual = true, description = "Extra data attached to a task.")
public abstract class Facet extends BaseConfigurationItem {
    @Property(required = true, description = "The id of the task the facet is attached to.")
    protected String targetId;

    protected Facet() {
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
}
