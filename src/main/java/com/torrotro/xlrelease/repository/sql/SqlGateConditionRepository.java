/*
 * Edits the conditions of gate tasks that live inside release documents. A condition's parent id
 * is the id of its gate task. findById reads only that task. create, update and delete load the
 * release named by the condition id through documents.modify and change it inside the callback.
 * New variables that come with a condition are added to the same release in the same callback.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.GateConditionRepository;
import com.torrotro.xlrelease.repository.Ids;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Repository;

@Repository
@IsTransactional
public class SqlGateConditionRepository implements GateConditionRepository {
    private final ReleaseDocuments documents;

    public SqlGateConditionRepository(ReleaseDocuments documents) {
        this.documents = documents;
    }

    @Override
    public GateCondition findById(String conditionId) {
        // Raises not-found if the parent task is not a gate, or if the gate has no condition with
        // this id.
        return conditionIn(gateOf(documents.readTask(Ids.getParentId(conditionId)), conditionId), conditionId);
    }

    @Override
    public void create(GateCondition condition, List<Variable> newVariables) {
        // All changes are made to the release handed to the callback, so they are written together
        // with the condition.
        documents.modify(Ids.releaseIdFrom(condition.getId()), release -> {
            List<GateCondition> conditions = gateIn(release, condition.getId()).getConditions();
            // An existing entry with the same id is removed first, so create also works as a
            // replace and never leaves two entries with one id. The new condition goes to the end
            // of the list.
            conditions.removeIf(existing -> Objects.equals(existing.getId(), condition.getId()));
            conditions.add(condition);
            addVariables(release, newVariables);
            return condition;
        });
    }

    @Override
    public void update(GateCondition condition, List<Variable> newVariables) {
        documents.modify(Ids.releaseIdFrom(condition.getId()), release -> {
            List<GateCondition> conditions = gateIn(release, condition.getId()).getConditions();
            // The existing condition is located by id and keeps its position. If it is missing,
            // conditionIn throws not-found before anything changes.
            conditions.set(conditions.indexOf(conditionIn(conditions, condition.getId())), condition);
            addVariables(release, newVariables);
            return condition;
        });
    }

    @Override
    public void delete(GateCondition condition) {
        // Deleting a condition that is absent from the gate changes nothing. A missing gate,
        // however, still raises not-found.
        documents.modify(Ids.releaseIdFrom(condition.getId()),
                release -> gateIn(release, condition.getId()).getConditions().removeIf(existing -> Objects.equals(existing.getId(), condition.getId())));
    }

    /** Adds the variables whose key the release has no variable for yet. */
    private static void addVariables(Release release, List<Variable> newVariables) {
        // A null list means there are no variables to add.
        if (newVariables == null) {
            return;
        }
        for (Variable variable : newVariables) {
            // Existing variables are never replaced. A variable is added only when its key is new
            // to the release.
            if (!release.getVariablesByKeys().containsKey(variable.getKey())) {
                release.getVariables().add(variable);
            }
        }
    }

    private static GateTask gateIn(Release release, String conditionId) {
        return gateOf(release.getTask(Ids.getParentId(conditionId)), conditionId);
    }

    /**
     * Takes Object so it can check the result of both readTask and getTask. A null or a non-gate
     * task raises not-found carrying the condition id.
     */
    private static GateTask gateOf(Object task, String conditionId) {
        if (task instanceof GateTask gate) {
            return gate;
        }
        throw ReleaseDocuments.notFound(conditionId);
    }

    private static GateCondition conditionIn(GateTask gate, String conditionId) {
        return conditionIn(gate.getConditions(), conditionId);
    }

    /**
     * The first condition with a matching id wins.
     */
    private static GateCondition conditionIn(List<GateCondition> conditions, String conditionId) {
        return conditions.stream()
                .filter(condition -> conditionId.equals(condition.getId()))
                .findFirst()
                .orElseThrow(() -> ReleaseDocuments.notFound(conditionId));
    }
}
