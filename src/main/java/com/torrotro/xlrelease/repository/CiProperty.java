package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Optional;

/**
 * One property of a CI, found by a path of property names: {@code scriptUserPassword}, or
 * {@code pythonScript.url} for a property of a CI held in a property of the CI.
 */
public final class CiProperty {
    private final ConfigurationItem ci;
    private final PropertyDescriptor descriptor;

    private CiProperty(ConfigurationItem ci, PropertyDescriptor descriptor) {
        this.ci = ci;
        this.descriptor = descriptor;
    }

    /** The property at the path; empty when a name of the path is not a property, or a CI on the way is not set. */
    public static Optional<CiProperty> of(ConfigurationItem ci, String propertyPath) {
        String[] names = propertyPath.split("\\.");
        ConfigurationItem holder = ci;
        for (int i = 0; i < names.length - 1; i++) {
            PropertyDescriptor step = holder.getType().getDescriptor().getPropertyDescriptor(names[i]);
            if (step == null || step.getKind() != PropertyKind.CI || !(step.get(holder) instanceof ConfigurationItem next)) {
                return Optional.empty();
            }
            holder = next;
        }
        PropertyDescriptor descriptor = holder.getType().getDescriptor().getPropertyDescriptor(names[names.length - 1]);
        return descriptor == null ? Optional.empty() : Optional.of(new CiProperty(holder, descriptor));
    }

    public PropertyDescriptor getDescriptor() {
        return descriptor;
    }

    public Object getValue() {
        return descriptor.get(ci);
    }

    public void setValue(Object value) {
        descriptor.set(ci, value);
    }
}
