/*
 * Stand-in for the maker's type-system property descriptor, which cannot be had here: one @Property
 * field of a CI class, its kind from the field's Java type, and reflective access to its value.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PropertyDescriptor {
    private final Descriptor descriptor;
    private final Field field;
    private final Property property;
    private final PropertyKind kind;
    private final Type referencedType;
    private final Object defaultValue;

    PropertyDescriptor(Descriptor descriptor, Field field) {
        this.descriptor = descriptor;
        this.field = field;
        this.property = field.getAnnotation(Property.class);
        field.setAccessible(true);
        Class<?> elementClass = elementClass(field);
        this.kind = kindOf(field, elementClass);
        this.referencedType = isCiKind() ? typeOf(elementClass) : null;
        this.defaultValue = property.defaultValue().isEmpty() ? null : fromDefaultText(property.defaultValue());
    }

    private static Class<?> elementClass(Field field) {
        if (Collection.class.isAssignableFrom(field.getType()) && field.getGenericType() instanceof ParameterizedType parameterized) {
            java.lang.reflect.Type argument = parameterized.getActualTypeArguments()[0];
            if (argument instanceof WildcardType wildcard) {
                argument = wildcard.getUpperBounds()[0];
            }
            if (argument instanceof ParameterizedType parameterizedArgument) {
                argument = parameterizedArgument.getRawType();
            }
            return argument instanceof Class<?> c ? c : Object.class;
        }
        return field.getType();
    }

    private static PropertyKind kindOf(Field field, Class<?> elementClass) {
        Class<?> t = field.getType();
        if (t == String.class) {
            return PropertyKind.STRING;
        } else if (t == boolean.class || t == Boolean.class) {
            return PropertyKind.BOOLEAN;
        } else if (t == int.class || t == Integer.class || t == long.class || t == Long.class) {
            return PropertyKind.INTEGER;
        } else if (t.isEnum()) {
            return PropertyKind.ENUM;
        } else if (Date.class.isAssignableFrom(t)) {
            return PropertyKind.DATE;
        } else if (ConfigurationItem.class.isAssignableFrom(t)) {
            return PropertyKind.CI;
        } else if (Map.class.isAssignableFrom(t)) {
            return PropertyKind.MAP_STRING_STRING;
        } else if (Collection.class.isAssignableFrom(t) && elementClass == String.class) {
            return Set.class.isAssignableFrom(t) ? PropertyKind.SET_OF_STRING : PropertyKind.LIST_OF_STRING;
        } else if (Collection.class.isAssignableFrom(t) && ConfigurationItem.class.isAssignableFrom(elementClass)) {
            return Set.class.isAssignableFrom(t) ? PropertyKind.SET_OF_CI : PropertyKind.LIST_OF_CI;
        }
        throw new IllegalStateException("Property " + field + " has a type that is no property kind");
    }

    private static Type typeOf(Class<?> clazz) {
        try {
            return Type.valueOf(clazz);
        } catch (IllegalArgumentException notAType) {
            return null;
        }
    }

    private boolean isCiKind() {
        return kind == PropertyKind.CI || kind == PropertyKind.SET_OF_CI || kind == PropertyKind.LIST_OF_CI;
    }

    private Object fromDefaultText(String text) {
        return switch (kind) {
            case SET_OF_STRING, LIST_OF_STRING -> Arrays.asList(text.split("\\s*,\\s*"));
            case MAP_STRING_STRING -> {
                Map<String, String> map = new LinkedHashMap<>();
                for (String entry : text.split("\\s*,\\s*")) {
                    map.put(StringUtils.substringBefore(entry, ":"), StringUtils.substringAfter(entry, ":"));
                }
                yield map;
            }
            case ENUM, STRING -> text;
            default -> fromString(text);
        };
    }

    /** The value of a scalar property read from its text form; dates are ISO-8601. */
    public Object fromString(String text) {
        if (text == null) {
            return null;
        }
        Class<?> t = field.getType();
        return switch (kind) {
            case BOOLEAN -> Boolean.valueOf(text);
            case INTEGER -> t == long.class || t == Long.class ? (Object) Long.valueOf(text) : (Object) Integer.valueOf(text);
            case ENUM -> enumConstant(text);
            case DATE -> jakarta.xml.bind.DatatypeConverter.parseDateTime(text).getTime();
            default -> text;
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object enumConstant(String name) {
        return Enum.valueOf((Class<? extends Enum>) field.getType(), name);
    }

    public Field getField() {
        return field;
    }

    public String getName() {
        return field.getName();
    }

    public String getFqn() {
        return descriptor.getType() + "." + getName();
    }

    public String getLabel() {
        return property.label().isEmpty() ? StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(getName()), ' ').toLowerCase()) : property.label();
    }

    public String getDescription() {
        return property.description().isEmpty() ? getLabel() : property.description();
    }

    public String getCategory() {
        return property.category();
    }

    public PropertyKind getKind() {
        return kind;
    }

    public Property.Size getSize() {
        return property.size();
    }

    public Type getReferencedType() {
        return referencedType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Set<String> getEnumValues() {
        if (kind != PropertyKind.ENUM) {
            return null;
        }
        Set<String> values = new LinkedHashSet<>();
        for (Object constant : field.getType().getEnumConstants()) {
            values.add(((Enum<?>) constant).name());
        }
        return values;
    }

    public InputHint getInputHint() {
        if (kind != PropertyKind.ENUM) {
            return null;
        }
        List<InputHintValue> values = getEnumValues().stream().map(value -> new InputHintValue(value, value)).toList();
        return new InputHint(null, null, false, values);
    }

    public int getOrder() {
        return property.order();
    }

    public boolean isNested() {
        return property.nested();
    }

    public boolean isAsContainment() {
        return property.asContainment();
    }

    public boolean isInspectionProperty() {
        // Always false in this stub, whatever the field's annotation says; the public property
        // descriptor answers true for a property that is marked as an inspection property.
        return false;
    }

    public boolean isRequired() {
        return property.required();
    }

    public boolean isRequiredForInspection() {
        // Always false in this stub; the public property descriptor answers true for a property
        // that is marked as required for inspection.
        return false;
    }

    public boolean isPassword() {
        return property.password();
    }

    public boolean isTransient() {
        return property.isTransient();
    }

    public boolean isReadonly() {
        return property.readonly();
    }

    public boolean isHidden() {
        return property.hidden();
    }

    /** The value on the CI; a CI of another type gives the value of its own property of this name. */
    public Object get(ConfigurationItem ci) {
        if (!field.getDeclaringClass().isInstance(ci)) {
            PropertyDescriptor own = ci.getType().getDescriptor().getPropertyDescriptor(getName());
            return own == null ? null : own.get(ci);
        }
        try {
            return field.get(ci);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the value, converted to the field's type: text to a scalar, collections copied. */
    public void set(ConfigurationItem ci, Object value) {
        Class<?> t = field.getType();
        Object converted = value;
        if (value instanceof String text && t != String.class && t != Object.class) {
            converted = fromString(text);
        } else if (value instanceof Number number && (t == long.class || t == Long.class)) {
            converted = number.longValue();
        } else if (value instanceof Number number && (t == int.class || t == Integer.class)) {
            converted = number.intValue();
        } else if (value instanceof Collection<?> values) {
            converted = Set.class.isAssignableFrom(t) ? new LinkedHashSet<>(values) : new ArrayList<>(values);
        } else if (value instanceof Map<?, ?> map) {
            converted = new LinkedHashMap<>(map);
        } else if (value == null && t.isPrimitive()) {
            converted = t == boolean.class ? Boolean.FALSE : t == long.class ? (Object) 0L : (Object) 0;
        }
        try {
            field.set(ci, converted);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean areEqual(ConfigurationItem first, ConfigurationItem second) {
        return Objects.equals(get(first), get(second));
    }

    @Override
    public String toString() {
        return getFqn();
    }
}
