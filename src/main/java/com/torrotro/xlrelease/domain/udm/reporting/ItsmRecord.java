package com.torrotro.xlrelease.domain.udm.reporting;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.xlrelease.domain.facet.TaskReportingRecord;

/**
 * An IT service management record, such as a change request, reported for a task.
 */
@Metadata(description = "An IT service management record, such as a change request, reported for a task.")
public class ItsmRecord extends TaskReportingRecord {

    public ItsmRecord() {
    }
}
