package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.IdType;
import com.torrotro.xlrelease.utils.DateVariableUtils;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.Tuple2;

/**
 * Converts the properties of tasks between the values that clients see and send, and what tasks
 * store. A property other than a plain text may be bound to a variable: the client then sees and
 * sends the reference ({@code ${key}}), which the task keeps in its variable mapping; texts carry
 * their references inline.
 */
public final class VariableViewHelper {
    private VariableViewHelper() {
    }

    /**
     * Splits a value sent by a client into the variable the property is bound to (a
     * {@code ${key}} reference, or null) and the value to store (or null). A reference alone is
     * a binding for every property but a plain text. Configuration items are given by id (or as
     * an object with an id) and read from the repository; numbers, booleans and dates given as
     * text are converted.
     */
    public static Tuple2<String, Object> fromView(PropertyDescriptor pd, Object viewValue, ConfigurationRepository repository) {
        if (viewValue instanceof String text && VariableHelper.containsOnlyVariable(text.trim()) && isBindable(pd)) {
            return new Tuple2<>(text.trim(), null);
        }
        return new Tuple2<>(null, convert(pd, viewValue, repository));
    }

    /**
     * The value a client sees: the variable the property is bound to when there is one (for a
     * text only when {@code useViewForStrings}), a mask for a password, the ids of
     * configuration items, else the value.
     */
    public static Object toView(PropertyDescriptor pd, String mappedVariable, Object value, boolean useViewForStrings) {
        if (mappedVariable != null && !mappedVariable.isEmpty() && (isBindable(pd) || useViewForStrings)) {
            return mappedVariable;
        }
        if (value == null) {
            return null;
        }
        if (pd.isPassword() && pd.getKind() == PropertyKind.STRING) {
            return ((String) value).isEmpty() || VariableHelper.containsOnlyVariable((String) value) ? value : PasswordVerificationUtils.PASSWORD_MASK();
        }
        return switch (pd.getKind()) {
            case CI -> viewId(value);
            case LIST_OF_CI, SET_OF_CI -> ((Collection<?>) value).stream().map(VariableViewHelper::viewId).toList();
            default -> value;
        };
    }

    /** Plain texts hold their references inline; other properties (passwords included) are bound. */
    private static boolean isBindable(PropertyDescriptor pd) {
        return pd.getKind() != PropertyKind.STRING || pd.isPassword();
    }

    private static Object convert(PropertyDescriptor pd, Object value, ConfigurationRepository repository) {
        if (value == null) {
            return null;
        }
        return switch (pd.getKind()) {
            case BOOLEAN -> value instanceof String text ? Boolean.valueOf(text.trim()) : value;
            case INTEGER -> value instanceof Number number ? Integer.valueOf(number.intValue())
                    : value instanceof String text && !text.isBlank() ? Integer.valueOf(text.trim()) : null;
            case DATE -> value instanceof Number number ? new Date(number.longValue())
                    : value instanceof String text ? DateVariableUtils.parseDate(text) : value;
            case ENUM, STRING -> value instanceof String ? value : String.valueOf(value);
            case CI -> readCi(value, repository);
            case LIST_OF_CI, SET_OF_CI -> {
                List<Object> cis = new ArrayList<>();
                for (Object element : asCollection(value)) {
                    Object ci = readCi(element, repository);
                    if (ci != null) {
                        cis.add(ci);
                    }
                }
                yield cis;
            }
            case LIST_OF_STRING, SET_OF_STRING -> asCollection(value).stream().map(element -> element == null ? null : String.valueOf(element)).toList();
            case MAP_STRING_STRING -> {
                Map<String, String> map = new LinkedHashMap<>();
                if (value instanceof Map<?, ?> entries) {
                    entries.forEach((key, element) -> map.put(String.valueOf(key), element == null ? null : String.valueOf(element)));
                }
                yield map;
            }
        };
    }

    private static Collection<?> asCollection(Object value) {
        return value instanceof Collection<?> collection ? collection : List.of(value);
    }

    private static String viewId(Object ci) {
        return ci == null ? null : IdType.CONFIGURATION.convertToViewId(((ConfigurationItem) ci).getId());
    }

    /**
     * A configuration item given as such, or by id (in view or internal form), or as an object
     * with an id; null for an empty id.
     */
    private static Object readCi(Object value, ConfigurationRepository repository) {
        if (value instanceof ConfigurationItem) {
            return value;
        }
        Object id = value instanceof Map<?, ?> map ? map.get("id") : value;
        if (id == null || id.toString().isEmpty()) {
            return null;
        }
        return repository.read(IdType.CONFIGURATION.convertToInternalId(id.toString()));
    }
}
