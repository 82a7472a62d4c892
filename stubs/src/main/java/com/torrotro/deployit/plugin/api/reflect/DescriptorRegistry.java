/*
 * Stand-in for the maker's type-system registry, which cannot be had here: the descriptors of the
 * CI classes found by LocalBooter; the first use boots it.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.booter.local.LocalBooter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DescriptorRegistry {
    private static final Map<Type, Descriptor> descriptors = new LinkedHashMap<>();

    private DescriptorRegistry() {
    }

    /** Registers the CI class, and the CI types it extends or implements before it. */
    public static synchronized Descriptor register(Class<?> clazz) {
        Type type = Type.valueOf(clazz);
        Descriptor descriptor = descriptors.get(type);
        if (descriptor == null) {
            descriptor = new Descriptor(type, clazz);
            descriptors.put(type, descriptor);
            descriptor.init();
        }
        return descriptor;
    }

    public static Collection<Descriptor> getDescriptors() {
        LocalBooter.bootWithoutGlobalContext();
        synchronized (DescriptorRegistry.class) {
            return new ArrayList<>(descriptors.values());
        }
    }

    public static Descriptor getDescriptor(Type type) {
        LocalBooter.bootWithoutGlobalContext();
        synchronized (DescriptorRegistry.class) {
            return descriptors.get(type);
        }
    }

    /** All types that extend or implement the type, the type itself left out. */
    public static Collection<Type> getSubtypes(Type type) {
        List<Type> subtypes = new ArrayList<>();
        for (Descriptor descriptor : getDescriptors()) {
            if (!descriptor.getType().equals(type) && descriptor.isAssignableTo(type)) {
                subtypes.add(descriptor.getType());
            }
        }
        return subtypes;
    }
}
