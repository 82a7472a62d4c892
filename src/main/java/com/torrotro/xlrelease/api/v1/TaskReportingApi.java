/*
 * Declares the JAX-RS resource for task reporting records under /api/v1/reports. One POST endpoint
 * stores records, while the other addRecord overload and the record factories have no HTTP
 * annotation and serve direct callers that build a record and then add it.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.domain.facet.TaskReportingRecord;
import com.torrotro.xlrelease.domain.udm.reporting.BuildRecord;
import com.torrotro.xlrelease.domain.udm.reporting.CodeComplianceRecord;
import com.torrotro.xlrelease.domain.udm.reporting.DeploymentRecord;
import com.torrotro.xlrelease.domain.udm.reporting.ItsmRecord;
import com.torrotro.xlrelease.domain.udm.reporting.PlanRecord;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

/**
 * Reporting records of tasks (builds, deployments, plans, ITSM and code compliance records). A script
 * task may leave out the target: its own task is taken.
 */
@Path("/api/v1/reports")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface TaskReportingApi extends ApiService {

    @Override
    default String serviceName() {
        return "taskReportingApi";
    }

    /**
     * applyTaskAttributes is false when absent; the endpoint returns a list, whereas the overload
     * below returns a single record.
     */
    @POST
    @Path("records")
    List<TaskReportingRecord> addRecord(TaskReportingRecord record, @QueryParam("applyTaskAttributes") @DefaultValue("false") boolean applyTaskAttributes);

    TaskReportingRecord addRecord(TaskReportingRecord record);

    /**
     * Factories for the five record types, for callers to fill in and pass to addRecord.
     */
    ItsmRecord newItsmRecord();

    PlanRecord newPlanRecord();

    BuildRecord newBuildRecord();

    DeploymentRecord newDeploymentRecord();

    CodeComplianceRecord newCodeComplianceRecord();
}
