/*
 * A deployment record. It adds nothing to the inherited reporting record; its type and metadata
 * description set it apart.
 */
package com.torrotro.xlrelease.domain.udm.reporting;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.xlrelease.domain.facet.TaskReportingRecord;

/**
 * A deployment reported for a task.
 */
@Metadata(description = "A deployment reported for a task.")
public class DeploymentRecord extends TaskReportingRecord {

    public DeploymentRecord() {
    }
}
