/*
 * Stand-in for the maker's type-system type name, which cannot be had here: "prefix.Name", equal by
 * name. The prefix of a class comes from the @Prefix of its package or of the nearest parent package.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Prefix;

public final class Type {
    private final String prefix;
    private final String name;

    private Type(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    public static Type valueOf(String typeName) {
        if (typeName == null) {
            throw new IllegalArgumentException("Type name is missing");
        }
        int dot = typeName.lastIndexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("Type name " + typeName + " has no prefix");
        }
        return new Type(typeName.substring(0, dot), typeName.substring(dot + 1));
    }

    /** The type of the class, or of its nearest super class that declares a type. */
    public static Type valueOf(Class<?> clazz) {
        Class<?> typeClass = clazz;
        while (typeClass != null && !typeClass.isAnnotationPresent(Metadata.class)) {
            typeClass = typeClass.getSuperclass();
        }
        if (typeClass == null) {
            throw new IllegalArgumentException(clazz.getName() + " is not a configuration item type");
        }
        return new Type(prefixOf(typeClass), typeClass.getSimpleName());
    }

    private static String prefixOf(Class<?> clazz) {
        String packageName = clazz.getPackageName();
        while (!packageName.isEmpty()) {
            try {
                Prefix prefix = Class.forName(packageName + ".package-info", false, clazz.getClassLoader()).getAnnotation(Prefix.class);
                if (prefix != null) {
                    return prefix.value();
                }
            } catch (ClassNotFoundException e) {
                // no package-info here: look at the parent package
            }
            int dot = packageName.lastIndexOf('.');
            packageName = dot < 0 ? "" : packageName.substring(0, dot);
        }
        throw new IllegalArgumentException("No @Prefix on the package of " + clazz.getName() + " or on a parent package");
    }

    public Descriptor getDescriptor() {
        Descriptor descriptor = DescriptorRegistry.getDescriptor(this);
        if (descriptor == null) {
            throw new IllegalArgumentException("Unknown type " + this);
        }
        return descriptor;
    }

    public boolean exists() {
        return DescriptorRegistry.getDescriptor(this) != null;
    }

    /** This type is the given one or one of its sub-types. */
    public boolean instanceOf(Type other) {
        return exists() && getDescriptor().isAssignableTo(other);
    }

    public boolean isSubTypeOf(Type other) {
        return instanceOf(other);
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Type type && type.prefix.equals(prefix) && type.name.equals(name);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return prefix + "." + name;
    }
}
