package com.torrotro.xlrelease.utils;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Walks CIs through their property descriptors. The children of a CI are the values of its nested CI
 * properties and of its contained CI collections; everything else a CI property points at is a
 * reference.
 */
public final class CiHelper {
    private CiHelper() {
    }

    /** The CI and every CI contained in it, at any depth. */
    public static Collection<ConfigurationItem> getNestedCis(ConfigurationItem root) {
        Set<ConfigurationItem> nested = Collections.newSetFromMap(new IdentityHashMap<>());
        collectNested(root, nested);
        return new ArrayList<>(nested);
    }

    private static void collectNested(ConfigurationItem ci, Set<ConfigurationItem> nested) {
        if (ci != null && nested.add(ci)) {
            children(ci).forEach(child -> collectNested(child, nested));
        }
    }

    /** The CIs that the CI or its nested CIs refer to and that are not nested in it themselves. */
    public static Set<ConfigurationItem> getExternalReferences(ConfigurationItem ci) {
        Collection<ConfigurationItem> nested = getNestedCis(ci);
        Set<ConfigurationItem> inTree = Collections.newSetFromMap(new IdentityHashMap<>());
        inTree.addAll(nested);
        Set<ConfigurationItem> external = new LinkedHashSet<>();
        for (ConfigurationItem item : nested) {
            for (PropertyDescriptor property : item.getType().getDescriptor().getPropertyDescriptors()) {
                if (!isChildProperty(property)) {
                    values(item, property).stream().filter(value -> !inTree.contains(value)).forEach(external::add);
                }
            }
        }
        return external;
    }

    /** Gives the CI the new id, and the CIs nested in it ids under the new one. */
    public static void rewriteWithNewId(ConfigurationItem ci, String newId) {
        String oldId = ci.getId();
        for (ConfigurationItem nested : getNestedCis(ci)) {
            String id = nested.getId();
            if (oldId != null && id != null && id.startsWith(oldId + "/")) {
                nested.setId(newId + id.substring(oldId.length()));
            }
        }
        ci.setId(newId);
    }

    /** Runs the action on every property, that passes the filter, of the CI and of the CIs nested in it. */
    public static void forFields(ConfigurationItem ci, Predicate<PropertyDescriptor> filter, BiConsumer<ConfigurationItem, PropertyDescriptor> action) {
        for (ConfigurationItem item : getNestedCis(ci)) {
            item.getType().getDescriptor().getPropertyDescriptors().stream().filter(filter).forEach(property -> action.accept(item, property));
        }
    }

    /**
     * Makes the references of the CI and of its nested CIs to CIs of the same tree point at the
     * nested instances: a reference to another object with the id of a nested CI (as a client
     * sends it) is replaced by that nested CI.
     */
    @SuppressWarnings("unchecked")
    public static void fixUpInternalReferences(ConfigurationItem ci) {
        Collection<ConfigurationItem> nested = getNestedCis(ci);
        Map<String, ConfigurationItem> byId = new HashMap<>();
        nested.stream().filter(item -> item.getId() != null).forEach(item -> byId.putIfAbsent(item.getId(), item));
        for (ConfigurationItem item : nested) {
            for (PropertyDescriptor property : item.getType().getDescriptor().getPropertyDescriptors()) {
                if (isChildProperty(property)) {
                    continue;
                }
                Object value = property.get(item);
                if (property.getKind() == PropertyKind.CI && value instanceof ConfigurationItem reference) {
                    property.set(item, internal(reference, byId));
                } else if (value instanceof Collection<?> references
                        && (property.getKind() == PropertyKind.LIST_OF_CI || property.getKind() == PropertyKind.SET_OF_CI)) {
                    Collection<Object> fixed = property.getKind() == PropertyKind.SET_OF_CI ? new LinkedHashSet<>() : new ArrayList<>();
                    references.forEach(reference -> fixed.add(reference == null ? null : internal((ConfigurationItem) reference, byId)));
                    property.set(item, fixed);
                }
            }
        }
    }

    private static ConfigurationItem internal(ConfigurationItem reference, Map<String, ConfigurationItem> byId) {
        return reference.getId() == null ? reference : byId.getOrDefault(reference.getId(), reference);
    }

    /** Clears the optimistic-lock token of the CI and of every CI nested in it. */
    public static void eraseTokens(ConfigurationItem ci) {
        getNestedCis(ci).stream().filter(item -> item instanceof BaseConfigurationItem)
                .forEach(item -> ((BaseConfigurationItem) item).set$token(null));
    }

    /** Takes the children off the CI: nested CI properties become null, contained collections empty. */
    public static void stripChildrenCis(ConfigurationItem ci) {
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (isChildProperty(property)) {
                property.set(ci, property.getKind() == PropertyKind.CI ? null
                        : property.getKind() == PropertyKind.SET_OF_CI ? new HashSet<>() : new ArrayList<>());
            }
        }
    }

    /** Whether the candidate is a direct child of the parent. */
    public static boolean isChildViaOneOfChildProperties(ConfigurationItem candidateChild, ConfigurationItem parent) {
        return children(parent).stream().anyMatch(child -> child == candidateChild);
    }

    private static List<ConfigurationItem> children(ConfigurationItem ci) {
        List<ConfigurationItem> children = new ArrayList<>();
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (isChildProperty(property)) {
                children.addAll(values(ci, property));
            }
        }
        return children;
    }

    private static boolean isChildProperty(PropertyDescriptor property) {
        return property.getKind() == PropertyKind.CI ? property.isNested()
                : (property.getKind() == PropertyKind.LIST_OF_CI || property.getKind() == PropertyKind.SET_OF_CI) && property.isAsContainment();
    }

    @SuppressWarnings("unchecked")
    private static List<ConfigurationItem> values(ConfigurationItem ci, PropertyDescriptor property) {
        Object value = property.get(ci);
        List<ConfigurationItem> values = new ArrayList<>();
        if (value instanceof ConfigurationItem item) {
            values.add(item);
        } else if (value instanceof Collection<?> collection && (property.getKind() == PropertyKind.LIST_OF_CI || property.getKind() == PropertyKind.SET_OF_CI)) {
            ((Collection<ConfigurationItem>) collection).stream().filter(item -> item != null).forEach(values::add);
        }
        return values;
    }
}
