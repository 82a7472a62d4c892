/*
 * Exposes the task reporting API. It builds empty reporting records of five fixed kinds and
 * accepts new records from callers. Before a record is stored through the facet service, it is
 * marked as created via the API. A missing target is filled in from the current script task, the
 * caller's permissions on the owning release are checked, and the script task's failure count is
 * copied in as the retry attempt number.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.v1.TaskReportingApi;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.facet.TaskReportingRecord;
import com.torrotro.xlrelease.domain.udm.reporting.BuildRecord;
import com.torrotro.xlrelease.domain.udm.reporting.CodeComplianceRecord;
import com.torrotro.xlrelease.domain.udm.reporting.DeploymentRecord;
import com.torrotro.xlrelease.domain.udm.reporting.ItsmRecord;
import com.torrotro.xlrelease.domain.udm.reporting.PlanRecord;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.FacetPermissionChecker;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.FacetService;

import io.micrometer.core.annotation.Timed;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaskReportingApiImpl implements TaskReportingApi {

    private final FacetService facetService;
    private final PermissionChecker permissions;

    private final FacetPermissionChecker facetPermissions;

    @Autowired
    public TaskReportingApiImpl(FacetService facetService, PermissionChecker permissions,
                                final FacetPermissionChecker facetPermissions) {
        // All three collaborators are rejected at construction when null, so later methods can use
        // them without null checks.
        Checks.checkNotNull(facetService, "FacetService must be provided. If you're testing think twice as this object " +
                "will have impact on other tests!");
        Checks.checkNotNull(permissions, "PermissionChecker must be provided");
        Checks.checkNotNull(facetPermissions, "FacetPermissionChecker must be provided");
        this.facetService = facetService;
        this.permissions = permissions;
        this.facetPermissions = facetPermissions;
    }

    @Timed
    @Override
    public List<TaskReportingRecord> addRecord(final TaskReportingRecord record, final boolean applyTaskAttributes) {
        // The flag is set before the checks run, so a record that fails a check has still been
        // modified.
        record.setCreatedViaApi(true);
        // This must run before the service call, because it may fill in the targetId that the
        // service relies on.
        performChecksAndSetRetryCounter(record);
        return facetService.addTaskReportingRecord(record, applyTaskAttributes);
    }

    @Override
    public TaskReportingRecord addRecord(final TaskReportingRecord record) {
        // Uses the list-returning overload without applying task attributes and returns only its
        // first element.
        return addRecord(record, false).get(0);
    }

    @Override
    public ItsmRecord newItsmRecord() {
        return newReportingRecord("udm.ItsmRecord");
    }

    @Override
    public PlanRecord newPlanRecord() {
        return newReportingRecord("udm.PlanRecord");
    }

    @Override
    public BuildRecord newBuildRecord() {
        return newReportingRecord("udm.BuildRecord");
    }

    @Override
    public DeploymentRecord newDeploymentRecord() {
        return newReportingRecord("udm.DeploymentRecord");
    }

    @Override
    public CodeComplianceRecord newCodeComplianceRecord() {
        return newReportingRecord("udm.CodeComplianceRecord");
    }

    private <F extends Facet> F newReportingRecord(final String type) {
        // Looks up the type by name, gets its descriptor and creates an instance with an empty id.
        // The generic return type lets each public factory receive its concrete record class
        // without a cast, but a mismatched type name would only fail at the caller's assignment.
        return Type.valueOf(type).getDescriptor().newInstance("");
    }

    private void performChecksAndSetRetryCounter(final TaskReportingRecord record) {
        // A null, empty or whitespace-only targetId such as "  " counts as missing.
        if (record.getTargetId() == null || record.getTargetId().trim().isEmpty()) {
            if (!facetPermissions.hasScriptTask()) {
                throw new IllegalStateException("reporting record should have targetId populated unless it is called from " +
                    "within script task context");
            }
            // With no explicit target, the record is attached to the running script task.
            record.setTargetId(facetPermissions.getScriptTask().getId());
        }
        // The release is derived from the target id, so permissions are checked against the
        // release that owns the target rather than the target itself.
        final String releaseId = Ids.releaseIdFrom(record.getTargetId());
        // The view, edit and edit-task checks are wrapped in a callback that is handed to the
        // facet checker, which decides whether to run it for this release.
        facetPermissions.checkThatScriptTaskBelongsToReleaseOrOtherwise(releaseId, () -> {
            permissions.checkView(releaseId);
            permissions.checkEdit(releaseId);
            permissions.checkEditTask(releaseId);
        });

        // The retry number is only set inside a script task context, even when the caller supplied
        // the targetId explicitly.
        if (facetPermissions.hasScriptTask()) {
            record.setRetryAttemptNumber(facetPermissions.getScriptTask().getFailuresCount());
        }
    }
}
