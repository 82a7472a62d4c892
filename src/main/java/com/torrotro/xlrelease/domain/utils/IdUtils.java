package com.torrotro.xlrelease.domain.utils;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collection;
import java.util.UUID;

/**
 * Id helpers. Ids are paths: a child's id is its parent's id, "/", then a segment made of the
 * child's type name and a suffix.
 */
public final class IdUtils {

    private IdUtils() {
    }

    /** A new child id under the parent id, unique without looking at what exists. */
    public static String getUniqueId(Type type, String parentId) {
        String segment = type.getName() + UUID.randomUUID().toString().replace("-", "");
        return parentId == null || parentId.isEmpty() ? segment : parentId + "/" + segment;
    }

    /** Gives an id below its parent to every nested or contained CI inside the CI that has none. */
    @SuppressWarnings("unchecked")
    public static void createMissingNestedIds(ConfigurationItem ci) {
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = property.get(ci);
            if (value == null) {
                continue;
            }
            if (property.getKind() == PropertyKind.CI && property.isNested()) {
                assignMissingId((ConfigurationItem) value, ci);
            } else if ((property.getKind() == PropertyKind.LIST_OF_CI || property.getKind() == PropertyKind.SET_OF_CI)
                    && (property.isNested() || property.isAsContainment())) {
                for (Object child : (Collection<Object>) value) {
                    assignMissingId((ConfigurationItem) child, ci);
                }
            }
        }
    }

    private static void assignMissingId(ConfigurationItem child, ConfigurationItem parent) {
        if (child.getId() == null || child.getId().isBlank()) {
            child.setId(getUniqueId(child.getType(), parent.getId()));
        }
        createMissingNestedIds(child);
    }
}
