package com.torrotro.xlrelease.domain.facet;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A record of work done for a task (a build, a deployment, a change request...), reported by a
 * script or through the API and attached to the task.
 */
@Metadata(virtual = true, description = "A record of work done for a task.")
public abstract class TaskReportingRecord extends Facet {
    @Property(hidden = true, description = "The record was added through the public API.")
    protected boolean createdViaApi;
    @Property(hidden = true, description = "The number of failures of the task when the record was added, so that records of a retry can be told apart.")
    protected int retryAttemptNumber;

    protected TaskReportingRecord() {
    }

    public boolean isCreatedViaApi() {
        return createdViaApi;
    }

    public void setCreatedViaApi(boolean createdViaApi) {
        this.createdViaApi = createdViaApi;
    }

    public int getRetryAttemptNumber() {
        return retryAttemptNumber;
    }

    public void setRetryAttemptNumber(int retryAttemptNumber) {
        this.retryAttemptNumber = retryAttemptNumber;
    }
}
