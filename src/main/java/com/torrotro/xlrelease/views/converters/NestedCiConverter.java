/*
 * Converts CI values held inside other CIs between domain objects and plain maps for views, and
 * validates dotted variable-mapping paths. fromViewValue accepts an existing CI or a map; a map
 * becomes a new instance of its declared type, and each writable property is filled through
 * convertFromView. convertFromView recurses for nested CI properties and resolves other CI
 * references through the repository. toViewValue and toMap do the reverse through convertToView.
 * The names in TASK_ONLY_PROPERTIES are skipped in both directions and rejected as path segments,
 * and every type or path mismatch throws IllegalArgumentException.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.IdType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.NonNull;

public final class NestedCiConverter {
    // Properties that are never copied to or from nested CI values
    private static final Set<String> TASK_ONLY_PROPERTIES = Set.of(
            "variableMapping",
            "externalVariableMapping"
    );

    private NestedCiConverter() {
    }

    /**
     * Accepts null, a ready CI, or a map. A ready CI is checked against the referenced type and
     * returned as it is. Any other value, such as a string id, throws.
     */
    public static Object fromViewValue(Object viewValue, PropertyDescriptor propertyDescriptor, ConfigurationRepository configurationRepository) {
        if (viewValue == null) {
            return null;
        }
        if (viewValue instanceof ConfigurationItem) {
            ConfigurationItem configurationItem = (ConfigurationItem) viewValue;
            Type type = configurationItem.getType();
            validateNestedCiType(propertyDescriptor, type.getDescriptor(), type.getName());
            return configurationItem;
        }
        if (viewValue instanceof Map) {
            return fromMap(((Map<?, ?>) viewValue), propertyDescriptor, configurationRepository);
        }
        throw new IllegalArgumentException("Nested CI value must be a raw object or null");
    }

    public static Object toViewValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof ConfigurationItem) {
            return toMap((ConfigurationItem) value);
        }
        // Values that are not CIs are returned unchanged.
        return value;
    }

    /**
     * A "type" entry is required, and its string form names the type. For example, {"type": T,
     * "id": "A", "name": "n", "variableMapping": {...}} gives a new T with id "A" and name "n",
     * while variableMapping is dropped.
     */
    private static ConfigurationItem fromMap(Map<?, ?> map, PropertyDescriptor propertyDescriptor, ConfigurationRepository configurationRepository) {
        String typeName = stringValue(map.get("type"));
        checkArgument(typeName != null, () -> "Nested CI value must be a raw object or null");

        String id = stringValue(map.get("id"));
        Type type = Type.valueOf(typeName);
        Descriptor descriptor = type.getDescriptor();
        validateNestedCiType(propertyDescriptor, descriptor, type.getName());

        ConfigurationItem item = descriptor.newInstance(id);
        for (PropertyDescriptor nestedPropertyDescriptor : descriptor.getPropertyDescriptors()) {
            // Only keys present in the map are set, so absent properties keep the new instance's
            // defaults; fillItem, by contrast, writes null for them. A key that is present with a
            // null value still sets null.
            if (!nestedPropertyDescriptor.isReadonly() && !TASK_ONLY_PROPERTIES.contains(nestedPropertyDescriptor.getName()) && map.containsKey(nestedPropertyDescriptor.getName())) {
                item.setProperty(
                        nestedPropertyDescriptor.getName(),
                        convertFromView(nestedPropertyDescriptor, map.get(nestedPropertyDescriptor.getName()), configurationRepository)
                );
            }
        }
        // The id is set again after the properties, so the value from the map is the final one.
        item.setId(id);
        return item;
    }

    /**
     * The LinkedHashMap puts id and type first, then the properties in descriptor order. Hidden
     * properties are included here, unlike in fillView.
     */
    private static Map<String, Object> toMap(ConfigurationItem item) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("id", item.getId());
        values.put("type", item.getType().toString());
        for (PropertyDescriptor propertyDescriptor : item.getType().getDescriptor().getPropertyDescriptors()) {
            if (TASK_ONLY_PROPERTIES.contains(propertyDescriptor.getName())) {
                continue;
            }
            values.put(
                    propertyDescriptor.getName(),
                    convertToView(propertyDescriptor, propertyDescriptor.get(item))
            );
        }
        return values;
    }

    /**
     * Walks a dotted path such as "a.b.c": every segment except the last must be a CI property.
     * The next descriptor comes from the current value's actual type when a value is present, and
     * otherwise from the declared referenced type. An unknown or non-CI segment throws only after
     * a nested property has been passed; on a path through non-nested properties only, the method
     * just returns. Once nested, the last segment may not be of any CI kind.
     */
    public static void validateVariableMapping(ConfigurationItem rootCi, String propertyPath) {
        ConfigurationItem currentCi = rootCi;
        Descriptor descriptor = rootCi.getType().getDescriptor();
        boolean nestedPath = false;
        String[] path = propertyPath.split("\\.");
        for (int index = 0; index < path.length; index++) {
            String propertyName = path[index];
            // This check runs before the lookup, so task-only names are rejected even as the first
            // segment.
            checkArgument(!TASK_ONLY_PROPERTIES.contains(propertyName), () -> missingVariableMappingProperty(propertyPath));
            PropertyDescriptor propertyDescriptor = descriptor.getPropertyDescriptor(propertyName);
            if (propertyDescriptor == null) {
                handleInvalidPath(nestedPath, propertyPath);
                return;
            }

            boolean lastProperty = index == path.length - 1;
            if (lastProperty) {
                if (nestedPath && isCiKind(propertyDescriptor.getKind())) {
                    throw new IllegalArgumentException("Variable mapping is not supported for nested CI property " + propertyName);
                }
                return;
            }
            if (propertyDescriptor.getKind() != PropertyKind.CI) {
                handleInvalidPath(nestedPath, propertyPath);
                return;
            }

            // Because of |=, nestedPath stays true once any traversed property is nested.
            nestedPath |= propertyDescriptor.isNested();
            // After a missing value, currentCi stays null and the walk continues on declared types
            // alone.
            Object childCi = currentCi == null ? null : propertyDescriptor.get(currentCi);
            currentCi = childCi instanceof ConfigurationItem ? (ConfigurationItem) childCi : null;
            descriptor = nextDescriptor(propertyDescriptor, currentCi, propertyPath);
        }
    }

    private static Descriptor nextDescriptor(PropertyDescriptor propertyDescriptor, ConfigurationItem currentCi, String propertyPath) {
        if (currentCi != null) {
            return currentCi.getType().getDescriptor();
        }
        // When there is no value and no referenced type, the segment cannot be followed, so the
        // path is reported as missing.
        checkArgument(propertyDescriptor.getReferencedType() != null, () -> missingVariableMappingProperty(propertyPath));
        return propertyDescriptor.getReferencedType().getDescriptor();
    }

    private static void handleInvalidPath(boolean nestedPath, String propertyPath) {
        if (nestedPath) {
            throw new IllegalArgumentException(missingVariableMappingProperty(propertyPath));
        }
    }

    /**
     * The Supplier means a message is built only when the check fails.
     */
    private static void checkArgument(boolean expression, Supplier<String> errorMessageSupplier) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessageSupplier.get());
        }
    }

    private static void validateNestedCiType(PropertyDescriptor propertyDescriptor, Descriptor descriptor, String actualTypeName) {
        checkArgument(descriptor.isAssignableTo(propertyDescriptor.getReferencedType()), () -> "Type of CI must be " + propertyDescriptor.getReferencedType().getName() + " got " + actualTypeName);
    }

    private static @NonNull String missingVariableMappingProperty(final String propertyPath) {
        return "Variable mapping property does not exist: " + propertyPath;
    }

    private static boolean isCiKind(PropertyKind kind) {
        return kind == PropertyKind.CI || kind == PropertyKind.LIST_OF_CI || kind == PropertyKind.SET_OF_CI;
    }

    /**
     * Collections are copied into a new HashSet or ArrayList. Maps are copied into a LinkedHashMap
     * with keys, and non-null values, turned into strings: {1: 2, "k": null} becomes {"1": "2",
     * "k": null}. Password strings are decrypted. A value whose shape does not match its kind
     * passes through unchanged.
     */
    private static Object convertFromView(PropertyDescriptor propertyDescriptor, Object propertyValue, ConfigurationRepository configurationRepository) {
        if (propertyValue == null) {
            return null;
        }
        if (propertyDescriptor.getKind() == PropertyKind.CI) {
            if (propertyDescriptor.isNested()) {
                return fromViewValue(propertyValue, propertyDescriptor, configurationRepository);
            }
            return referencedCi(propertyDescriptor, propertyValue, configurationRepository);
        }
        if (propertyDescriptor.getKind() == PropertyKind.SET_OF_STRING && propertyValue instanceof Collection<?>) {
            return new HashSet<>((Collection<?>) propertyValue);
        }
        if (propertyDescriptor.getKind() == PropertyKind.LIST_OF_STRING && propertyValue instanceof Collection<?>) {
            return new ArrayList<>((Collection<?>) propertyValue);
        }
        if (propertyDescriptor.getKind() == PropertyKind.MAP_STRING_STRING && propertyValue instanceof Map<?, ?>) {
            Map<String, String> copy = new LinkedHashMap<>();
            ((Map<?, ?>) propertyValue).forEach((key, value) -> copy.put(String.valueOf(key), value == null ? null : String.valueOf(value)));
            return copy;
        }
        if (propertyDescriptor.getKind() == PropertyKind.STRING && propertyDescriptor.isPassword()) {
            return PasswordEncrypter.getInstance().ensureDecrypted(propertyValue.toString());
        }
        return propertyValue;
    }

    /**
     * Nested CIs become maps by recursion, references become view ids, and string sets become
     * lists; other values are returned as stored.
     */
    private static Object convertToView(PropertyDescriptor propertyDescriptor, Object propertyValue) {
        if (propertyValue == null) {
            return null;
        }
        if (propertyDescriptor.getKind() == PropertyKind.CI) {
            if (propertyDescriptor.isNested()) {
                return toViewValue(propertyValue);
            }
            if (propertyValue instanceof ConfigurationItem) {
                return IdType.CONFIGURATION.convertToViewId(((ConfigurationItem) propertyValue).getId());
            }
            return propertyValue;
        }
        if (propertyDescriptor.getKind() == PropertyKind.SET_OF_STRING && propertyValue instanceof Set<?>) {
            return new ArrayList<>((Set<?>) propertyValue);
        }
        return propertyValue;
    }

    /**
     * Only a string is resolved, using the same id conversion and type check as in
     * BaseConfigurationItemViewConverter. Any other value, including a map, gives null, so the
     * property is set to null.
     */
    private static ConfigurationItem referencedCi(PropertyDescriptor propertyDescriptor, Object propertyValue, ConfigurationRepository configurationRepository) {
        if (propertyValue instanceof String) {
            String internalId = (String) propertyValue;
            if (!internalId.contains("Configuration/Custom")) {
                internalId = IdType.CONFIGURATION.convertToInternalId(internalId);
            }
            ConfigurationItem referenced = configurationRepository.read(internalId);
            checkArgument(referenced.getType().getDescriptor().isAssignableTo(propertyDescriptor.getReferencedType()),
                    () -> "Type of CI must be " + propertyDescriptor.getReferencedType().getName() + " got " + referenced.getType().getName());
            return referenced;
        }
        return null;
    }

    private static String stringValue(Object value) {
        // Any non-null value is turned into text through toString.
        return value == null ? null : value.toString();
    }

}
