/*
 * Manages checklist conditions on gate tasks: creating them with a generated id, updating their
 * checked flag and title, and deleting them. Each operation loads the parent gate by id and casts
 * it to GateTask, runs the locked-task check for that operation, and rejects a gate that is not
 * updatable with IllegalArgumentException. It then persists the change and publishes an event.
 * Create and update rescan the release for variables the conditions may introduce and persist them
 * with the condition. The update overload that takes a timestamp also runs a
 * concurrent-modification check on the gate first.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Preconditions;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.GateConditionCreatedEvent;
import com.torrotro.xlrelease.domain.events.GateConditionDeletedEvent;
import com.torrotro.xlrelease.domain.events.GateConditionUpdatedEvent;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.GateConditionRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import io.micrometer.core.annotation.Timed;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GateConditionService {
    /**
     * Title given to conditions created through the single-argument create.
     */
    private static final String DEFAULT_TITLE = "New Condition";

    private CiIdService ciIdService;
    private GateConditionRepository gateConditionRepository;
    private TaskConcurrencyService taskConcurrencyService;
    private XLReleaseEventBus eventBus;
    private TaskRepository taskRepository;


    @Autowired
    public GateConditionService(CiIdService ciIdService, XLReleaseEventBus eventBus, TaskRepository taskRepository, GateConditionRepository gateConditionRepository, TaskConcurrencyService taskConcurrencyService) {
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
        this.gateConditionRepository = gateConditionRepository;
        this.taskRepository = taskRepository;
        this.taskConcurrencyService = taskConcurrencyService;
    }

    @Timed
    public GateCondition create(String parentId) {
        return create(parentId, DEFAULT_TITLE);
    }

    /**
     * Creates a new condition on the given gate.
     *
     * @param gateId id of parent gate
     * @param text   title of condition
     * @return GateCondition
     */
    @Timed
    public GateCondition create(String gateId, String text) {
        // The id must denote a gate task; any other task type fails the cast with
        // ClassCastException.
        GateTask gate = (GateTask) taskRepository.findById(gateId);
        LockedTaskOperationChecks.checkCreateGateCondition(gate);

        Preconditions.checkArgument(gate.isUpdatable(), "You can't add a condition to a finished gate");

        GateCondition condition = new GateCondition();
        // The id is generated under the gate id; update and delete rely on this, recovering the
        // gate from a condition id with Ids.getParentId.
        condition.setId(ciIdService.getUniqueId(condition.getType(), gateId));
        condition.setTitle(text);

        // The condition is added to the gate before the variable scan, so its title is part of
        // what gets scanned.
        gate.addCondition(condition);
        List<Variable> variables = updateVariables(gate);
        gateConditionRepository.create(condition, variables);
        eventBus.publish(new GateConditionCreatedEvent(gate, condition));
        return condition;
    }

    @Timed
    public GateCondition findById(String conditionId) {
        return gateConditionRepository.findById(conditionId);
    }

    @Timed
    public GateCondition update(String conditionId, GateCondition updatedCondition, DateTime modifiedAt) {
        // The gate is found from the id carried by updatedCondition, while the condition inside it
        // is later looked up by conditionId.
        String gateId = Ids.getParentId(updatedCondition.getId());
        GateTask gate = (GateTask) taskRepository.findById(gateId);

        // The gate's state is checked against the caller's modifiedAt before any change is
        // applied.
        taskConcurrencyService.checkConcurrentModification(gate, modifiedAt);
        return update(conditionId, updatedCondition, gate);
    }

    @Timed
    public GateCondition update(String conditionId, GateCondition updatedCondition) {
        String gateId = Ids.getParentId(updatedCondition.getId());
        GateTask gate = (GateTask) taskRepository.findById(gateId);

        return update(conditionId, updatedCondition, gate);
    }

    @Timed
    public void delete(String conditionId) {
        String gateId = Ids.getParentId(conditionId);
        GateTask gate = (GateTask) taskRepository.findById(gateId);
        LockedTaskOperationChecks.checkDeleteGateCondition(gate);

        Preconditions.checkArgument(gate.isUpdatable(), "You can't delete a condition from a finished gate");

        // The condition is loaded only after the lock and updatable checks pass.
        GateCondition gateCondition = findById(conditionId);

        gateConditionRepository.delete(gateCondition);
        eventBus.publish(new GateConditionDeletedEvent(gate, gateCondition));
    }

    private List<Variable> updateVariables(final GateTask gate) {
        // After changing the gate's conditions, we might have new variables.
        final Release release = gate.getRelease();

        // Builds the release's new variables found by scanning the release and the gate; their ids
        // come from ciIdService.
        return VariablePersistenceHelper.scanAndBuildNewVariables(release, gate, ciIdService);
    }

    private GateCondition update(String conditionId, GateCondition updatedCondition, GateTask gate) {
        // Only checked and title are copied onto the gate's in-memory condition, and the clone is
        // taken before that so the event carries the prior state. The repository, the event and
        // the return value all use updatedCondition itself, not the in-memory condition.
        Preconditions.checkArgument(gate.isUpdatable(), "You can't update a condition of a finished gate.");

        GateCondition condition = gate.getCondition(conditionId);
        LockedTaskOperationChecks.checkUpdateGateCondition(gate, condition, updatedCondition);

        GateCondition originalCondition = CiCloneHelper.cloneCi(condition);

        condition.setChecked(updatedCondition.isChecked());
        condition.setTitle(updatedCondition.getTitle());

        List<Variable> variables = updateVariables(gate);
        gateConditionRepository.update(updatedCondition, variables);
        eventBus.publish(new GateConditionUpdatedEvent(gate, originalCondition, updatedCondition));

        return updatedCondition;
    }
}
