package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A task that lets the release go on once its conditions are checked off and the releases, phases
 * or tasks it depends on are done.
 */
@Metadata(description = "A gate: waits for conditions to be checked and for dependencies to be done.")
public class GateTask extends Task {
    @Property(asContainment = true)
    protected List<GateCondition> conditions = new ArrayList<>();
    @Property(asContainment = true)
    protected List<Dependency> dependencies = new ArrayList<>();

    public List<GateCondition> getConditions() {
        return conditions;
    }

    public void addCondition(GateCondition condition) {
        conditions.add(condition);
    }

    /** The condition of this gate with the id; throws when there is none. */
    public GateCondition getCondition(String conditionId) {
        return Checks.checkNotNull(conditions.stream().filter(condition -> conditionId.equals(condition.getId())).findFirst().orElse(null),
                String.format("Gate '%s' has no condition %s", getTitle(), conditionId));
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    @Override
    public boolean isGate() {
        return true;
    }

    /**
     * The gate can complete by itself: it has dependencies, all of them are done and all its
     * conditions are checked. A gate without dependencies is completed by a person.
     */
    public boolean isCompletable() {
        return !dependencies.isEmpty()
                && dependencies.stream().allMatch(Dependency::isDone)
                && conditions.stream().allMatch(GateCondition::isChecked);
    }

    public boolean hasAbortedDependencies() {
        return dependencies.stream().anyMatch(Dependency::isAborted);
    }

    /** The release titles of the aborted dependencies, comma separated. */
    public String getAbortedDependencyTitles() {
        return dependencies.stream()
                .filter(Dependency::isAborted)
                .map(Dependency::getTargetReleaseTitle)
                .distinct()
                .collect(Collectors.joining(", "));
    }

    /** Also unchecks the conditions: a copy of the gate starts with none checked. */
    @Override
    public void resetToPlanned() {
        super.resetToPlanned();
        conditions.forEach(condition -> condition.setChecked(false));
    }
}
