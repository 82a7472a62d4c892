package com.torrotro.xlrelease.domain.udm.reporting;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.xlrelease.domain.facet.TaskReportingRecord;

/**
 * A code compliance result reported for a task.
 */
@Metadata(description = "A code compliance result reported for a task.")
public class CodeComplianceRecord extends TaskReportingRecord {

    public CodeComplianceRecord() {
    }
}
