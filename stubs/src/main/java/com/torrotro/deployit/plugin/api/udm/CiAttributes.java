/*
 * Stand-in for the maker's type-system audit data, which cannot be had here: who created and last
 * changed a CI, and when.
 */
package com.torrotro.deployit.plugin.api.udm;

import org.joda.time.DateTime;

public class CiAttributes {
    private final String createdBy;
    private final DateTime createdAt;
    private final String lastModifiedBy;
    private final DateTime lastModifiedAt;
    private Integer scmTraceabilityDataId;

    public CiAttributes(String createdBy, DateTime createdAt, String lastModifiedBy, DateTime lastModifiedAt, Integer scmTraceabilityDataId) {
        this.createdBy = createdBy;
        this.createdAt = createdAt;
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedAt = lastModifiedAt;
        this.scmTraceabilityDataId = scmTraceabilityDataId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public DateTime getLastModifiedAt() {
        return lastModifiedAt;
    }

    public Integer getScmTraceabilityDataId() {
        return scmTraceabilityDataId;
    }

    public void setScmTraceabilityDataId(Integer scmTraceabilityDataId) {
        this.scmTraceabilityDataId = scmTraceabilityDataId;
    }
}
