package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the variables of a container (a release, a folder, the global variables) ready to be
 * stored: ids below the container, and a variable for every key the release's texts refer to.
 */
public final class VariablePersistenceHelper {
    /** Keys with these prefixes name global and folder variables, never release variables. */
    private static final List<String> NON_RELEASE_PREFIXES = List.of("global.", "folder.");

    private VariablePersistenceHelper() {
    }

    /**
     * Gives each variable that has no id, or an id that is not a child of the container, an id
     * below the container: the same last segment when no other variable of the list has it, else
     * a new unique one. Ids already below the container are kept.
     */
    public static void fixUpVariableIds(String containerId, List<Variable> variables, CiIdService ciIdService) {
        Set<String> taken = new HashSet<>();
        for (Variable variable : variables) {
            if (isChildOf(variable.getId(), containerId)) {
                taken.add(variable.getId());
            }
        }
        for (Variable variable : variables) {
            String id = variable.getId();
            if (isChildOf(id, containerId)) {
                continue;
            }
            String newId = id == null ? null : containerId + "/" + Ids.getName(id);
            if (newId == null || taken.contains(newId)) {
                newId = ciIdService.getUniqueId(Type.valueOf(Variable.class), containerId);
            }
            variable.setId(newId);
            taken.add(newId);
        }
    }

    /**
     * Finds the keys that the texts of the item (a release with its phases and tasks, a phase with
     * its tasks, or a task) refer to and that no variable known to the release has: its own
     * variables and, when loaded, the global and folder variables. For each, adds a text variable
     * with a new id below the release to the release.
     *
     * @return the variables added, in the order their keys were met
     */
    public static List<Variable> scanAndBuildNewVariables(Release release, ConfigurationItem item, CiIdService ciIdService) {
        Set<String> known = new HashSet<>(VariableHelper.getAllReleaseVariablesByKeys(release).keySet());
        List<Variable> created = new ArrayList<>();
        for (String key : referencedKeys(item)) {
            if (NON_RELEASE_PREFIXES.stream().anyMatch(key::startsWith) || !known.add(key)) {
                continue;
            }
            String id = release.getId() == null ? null : ciIdService.getUniqueId(Type.valueOf(Variable.class), release.getId());
            StringVariable variable = Type.valueOf(StringVariable.class).getDescriptor().newInstance(id);
            variable.setKey(key);
            release.getVariables().add(variable);
            created.add(variable);
        }
        return created;
    }

    private static Set<String> referencedKeys(ConfigurationItem item) {
        Set<String> keys = new LinkedHashSet<>();
        if (item instanceof Task task) {
            keys.addAll(task.getReferencedVariableKeys());
        } else if (item instanceof Phase phase) {
            addPhaseKeys(phase, keys);
        } else if (item instanceof Release release) {
            addOwnKeys(release, keys);
            release.getPhases().forEach(phase -> addPhaseKeys(phase, keys));
        } else if (item != null) {
            addOwnKeys(item, keys);
        }
        return keys;
    }

    private static void addPhaseKeys(Phase phase, Set<String> keys) {
        addOwnKeys(phase, keys);
        phase.getTasks().forEach(task -> keys.addAll(task.getReferencedVariableKeys()));
    }

    /** The keys in the stored, visible text properties of the CI and of its nested CIs, and in its variable mapping. */
    private static void addOwnKeys(ConfigurationItem ci, Set<String> keys) {
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (property.isTransient() || property.isHidden()) {
                continue;
            }
            Object value = property.get(ci);
            if (value == null) {
                continue;
            }
            switch (property.getKind()) {
                case STRING -> addKeys(value, keys);
                case LIST_OF_STRING, SET_OF_STRING -> ((Collection<?>) value).forEach(text -> addKeys(text, keys));
                case MAP_STRING_STRING -> ((Map<?, ?>) value).values().forEach(text -> addKeys(text, keys));
                case CI -> {
                    if (property.isNested()) {
                        addOwnKeys((ConfigurationItem) value, keys);
                    }
                }
                default -> {
                }
            }
        }
        if (ci instanceof PlanItem planItem && planItem.getVariableMapping() != null) {
            planItem.getVariableMapping().values().forEach(text -> addKeys(text, keys));
        }
    }

    private static void addKeys(Object text, Set<String> keys) {
        if (text instanceof String string) {
            keys.addAll(VariableHelper.collectVariables(string));
        }
    }

    private static boolean isChildOf(String id, String containerId) {
        return id != null && containerId != null && containerId.equals(Ids.getParentId(id));
    }
}
