package com.torrotro.xlrelease.service;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.v1.forms.FacetFilters;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.facet.ConfigurationFacet;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.facet.TaskReportingRecord;
import com.torrotro.xlrelease.repository.FacetRepository;
import com.torrotro.xlrelease.repository.IdType;
import com.torrotro.xlrelease.repository.TaskRepository;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The facets of tasks: configuration facets that users keep, and the reporting records (builds,
 * deployments, plans, ITSM and code compliance records) that scripts and API callers add.
 */
@Service
public class FacetService {
    private final FacetRepository facetRepository;
    private final TaskRepository taskRepository;
    private final CiIdService ciIdService;

    public FacetService(FacetRepository facetRepository, TaskRepository taskRepository, CiIdService ciIdService) {
        this.facetRepository = facetRepository;
        this.taskRepository = taskRepository;
        this.ciIdService = ciIdService;
    }

    public Facet get(String facetId) {
        return facetRepository.findById(facetId);
    }

    public Facet create(ConfigurationFacet facet) {
        return facetRepository.create(withNewId(facet));
    }

    public Facet update(ConfigurationFacet facet) {
        Facet stored = facetRepository.findById(facet.getId());
        Checks.checkArgument(stored.getType().equals(facet.getType()), "The type of facet '%s' can't be changed", facet.getId());
        checkTarget(facet);
        return facetRepository.update(facet);
    }

    public void delete(String facetId) {
        facetRepository.delete(facetId);
    }

    public List<Facet> search(FacetFilters filters) {
        String targetId = internalId(filters.getTargetId());
        List<Facet> facets = facetRepository.find(targetId == null ? internalId(filters.getParentId()) : null, targetId);
        List<Type> types = filters.getTypes();
        return facets.stream()
                .filter(facet -> types == null || types.isEmpty() || types.stream().anyMatch(type -> facet.getType().instanceOf(type)))
                .toList();
    }

    /** The concrete facet types below the base type (all facets when none is given). */
    public List<Descriptor> getFacetTypes(String baseType) {
        Type base = baseType == null || baseType.isBlank() ? Type.valueOf(Facet.class) : Type.valueOf(baseType);
        Checks.checkArgument(base.exists(), "Unknown type '%s'", baseType);
        Type facetType = Type.valueOf(Facet.class);
        return DescriptorRegistry.getDescriptors().stream()
                .filter(descriptor -> !descriptor.isVirtual() && descriptor.isAssignableTo(facetType))
                .filter(descriptor -> descriptor.isAssignableTo(base))
                .toList();
    }

    /**
     * Stores the record of a task. The records carry no task attributes here, so applying them
     * changes nothing on the task: the stored record is the only one produced.
     */
    public List<TaskReportingRecord> addTaskReportingRecord(TaskReportingRecord record, boolean applyTaskAttributes) {
        return List.of((TaskReportingRecord) facetRepository.create(withNewId(record)));
    }

    /** The facets of the task, put on it (a task keeps its facets apart from its release). */
    public Task decorate(Task task) {
        task.getFacets().clear();
        task.getFacets().addAll(facetRepository.find(null, task.getId()));
        return task;
    }

    private <F extends Facet> F withNewId(F facet) {
        checkTarget(facet);
        facet.setId(ciIdService.getUniqueId(Type.valueOf(Facet.class), facet.getTargetId()));
        return facet;
    }

    private void checkTarget(Facet facet) {
        Checks.checkArgument(facet.getTargetId() != null && !facet.getTargetId().isBlank(), "A facet needs the id of its task (targetId)");
        facet.setTargetId(internalId(facet.getTargetId()));
        Checks.checkArgument(taskRepository.exists(facet.getTargetId()), "Task '%s' does not exist", facet.getTargetId());
    }

    private static String internalId(String id) {
        return id == null || id.isBlank() ? null : IdType.DOMAIN.convertToInternalId(id.trim());
    }
}
