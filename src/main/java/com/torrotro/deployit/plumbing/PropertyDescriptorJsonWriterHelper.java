package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;

/**
 * Reaches the Java annotations of the field behind a property descriptor.
 */
public final class PropertyDescriptorJsonWriterHelper {
    private PropertyDescriptorJsonWriterHelper() {
    }

    /** The annotations of the property's field other than @Property, whose values the descriptor gives. */
    public static List<Annotation> getAllDescriptorAnnotations(PropertyDescriptor propertyDescriptor) {
        return Arrays.stream(propertyDescriptor.getField().getAnnotations())
                .filter(annotation -> !(annotation instanceof Property))
                .toList();
    }
}
