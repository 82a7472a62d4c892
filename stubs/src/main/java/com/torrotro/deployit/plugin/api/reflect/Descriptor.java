/*
 * Stand-in for the maker's type-system descriptor, which cannot be had here: the metadata of one CI
 * type, read from its class: label, description, super types, interfaces and the properties of the
 * @Property fields of the class and its super classes.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Descriptor {
    private final Type type;
    private final Class<?> clazz;
    private final Metadata metadata;
    private final List<Type> superClasses = new ArrayList<>();
    private final Set<Type> interfaces = new LinkedHashSet<>();
    private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<>();

    Descriptor(Type type, Class<?> clazz) {
        this.type = type;
        this.clazz = clazz;
        this.metadata = clazz.getAnnotation(Metadata.class);
    }

    void init() {
        Deque<Class<?>> hierarchy = new ArrayDeque<>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            hierarchy.push(c);
            if (c != clazz && c.isAnnotationPresent(Metadata.class)) {
                superClasses.add(DescriptorRegistry.register(c).getType());
            }
            addInterfaces(c.getInterfaces());
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Property.class)) {
                    properties.put(field.getName(), new PropertyDescriptor(this, field));
                }
            }
        }
    }

    private void addInterfaces(Class<?>[] candidates) {
        for (Class<?> candidate : candidates) {
            if (candidate.isAnnotationPresent(Metadata.class)) {
                interfaces.add(DescriptorRegistry.register(candidate).getType());
            }
            addInterfaces(candidate.getInterfaces());
        }
    }

    public Type getType() {
        return type;
    }

    public String getLabel() {
        return metadata.label().isEmpty() ? StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(type.getName()), ' ') : metadata.label();
    }

    public String getDescription() {
        return metadata.description();
    }

    public boolean isVirtual() {
        return metadata.virtual() || clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers());
    }

    public Type getDeployableType() {
        // Always null in this stub, whatever the type; the public descriptor gives the deployable
        // type here when its type is a deployed type, and null only for other types.
        return null;
    }

    public Type getContainerType() {
        // Always null in this stub, whatever the type; the public descriptor gives the container
        // type that a deployed type targets, and null only for other types.
        return null;
    }

    public Metadata.ConfigurationItemRoot getRoot() {
        return metadata.root();
    }

    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        return properties.values();
    }

    public PropertyDescriptor getPropertyDescriptor(String name) {
        return properties.get(name);
    }

    /** The CI types this one extends, nearest first. */
    public List<Type> getSuperClasses() {
        return superClasses;
    }

    public Collection<Type> getInterfaces() {
        return interfaces;
    }

    public boolean isAssignableTo(Type other) {
        return type.equals(other) || superClasses.contains(other) || interfaces.contains(other);
    }

    /** A new CI of this type with the id and the default values of its properties. */
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T newInstance(String id) {
        if (isVirtual()) {
            throw new IllegalStateException("Cannot create an instance of virtual type " + type);
        }
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T ci = (T) constructor.newInstance();
            ci.setId(id);
            for (PropertyDescriptor property : properties.values()) {
                if (property.getDefaultValue() != null) {
                    property.set(ci, property.getDefaultValue());
                }
            }
            return ci;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an instance of " + type, e);
        }
    }

    @Override
    public String toString() {
        return "Descriptor[" + type + "]";
    }
}
