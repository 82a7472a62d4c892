package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.variables.ReferencedType;

import java.util.Comparator;
import java.util.List;

/**
 * The values of a variable that refers to a shared configuration.
 */
public final class DefaultCiValueProvider {
    private DefaultCiValueProvider() {
    }

    /** The shared configuration types (all concrete sub-types of Configuration) a variable may refer to, by label. */
    public static List<ReferencedType> getAllSupportedTypes() {
        return DescriptorRegistry.getSubtypes(Type.valueOf(Configuration.class)).stream()
                .map(Type::getDescriptor)
                .filter(descriptor -> !descriptor.isVirtual())
                .map(descriptor -> new ReferencedType(descriptor.getType().toString(), label(descriptor)))
                .sorted(Comparator.comparing(ReferencedType::getLabel, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private static String label(Descriptor descriptor) {
        String label = descriptor.getLabel();
        return label == null || label.isEmpty() ? descriptor.getType().getName() : label;
    }
}
