package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

/**
 * The conditions of the gates, in the documents of their releases. The id of a condition is a
 * child of the id of its gate. The variables given with a condition are new variables of the
 * release (those its texts refer to), stored with it.
 */
public interface GateConditionRepository {

    /** @throws com.torrotro.deployit.exception.NotFoundException when there is no condition with the id */
    GateCondition findById(String conditionId);

    void create(GateCondition condition, List<Variable> newVariables);

    void update(GateCondition condition, List<Variable> newVariables);

    void delete(GateCondition condition);
}
