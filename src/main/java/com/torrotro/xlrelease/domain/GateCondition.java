/*
 * A gate task holds these checkable conditions, each made of a required title and a checked flag,
 * with plain accessors that store what they are given.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A condition of a gate that a person checks off.
 */
@Metadata(description = "A condition of a gate, checked off by a person.")
public class GateCondition extends BaseConfigurationItem {
    @Property(required = true)
    protected String title;
    /**
     * False by default, and GateTask.isCompletable needs every condition checked, along with its
     * other tests, before a gate can complete by itself.
     */
    @Property
    protected boolean checked;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
