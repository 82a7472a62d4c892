package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Something that creates releases from a template when it fires.
 */
@Metadata(description = "Creates releases from a template when it fires.")
public class Trigger extends BaseConfigurationItem {
    /** The database uid of the trigger, given by the repository that reads it; not a property. */
    private Integer ciUid;

    public Integer getCiUid() {
        return ciUid;
    }

    public void setCiUid(Integer ciUid) {
        this.ciUid = ciUid;
    }
}
