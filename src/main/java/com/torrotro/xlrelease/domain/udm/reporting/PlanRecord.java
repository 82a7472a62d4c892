package com.torrotro.xlrelease.domain.udm.reporting;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.xlrelease.domain.facet.TaskReportingRecord;

/**
 * A planning record reported for a task.
 */
@Metadata(description = "A planning record reported for a task.")
public class PlanRecord extends TaskReportingRecord {

    public PlanRecord() {
    }
}
