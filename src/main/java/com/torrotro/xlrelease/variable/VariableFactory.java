package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xlrelease.domain.variables.BooleanVariable;
import com.torrotro.xlrelease.domain.variables.DateVariable;
import com.torrotro.xlrelease.domain.variables.IntegerVariable;
import com.torrotro.xlrelease.domain.variables.ListStringVariable;
import com.torrotro.xlrelease.domain.variables.MapStringStringVariable;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.SetStringVariable;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import scala.Option;

/**
 * Picks the variable type that fits a property or a value.
 */
public final class VariableFactory {

    private VariableFactory() {
    }

    /**
     * A new variable, without key or value, of the type that holds values of the property: text
     * (password text for a password property; an enum value is held as text), number, boolean,
     * date, list, set or map. Empty for CI properties, which no variable type holds.
     */
    public static Option<Variable> createVariableByPropertyDescriptor(PropertyDescriptor pd) {
        Variable variable = switch (pd.getKind()) {
            case STRING -> pd.isPassword() ? new PasswordStringVariable() : new StringVariable();
            case ENUM -> new StringVariable();
            case BOOLEAN -> new BooleanVariable();
            case INTEGER -> new IntegerVariable();
            case DATE -> new DateVariable();
            case LIST_OF_STRING -> new ListStringVariable();
            case SET_OF_STRING -> new SetStringVariable();
            case MAP_STRING_STRING -> new MapStringStringVariable();
            case CI, SET_OF_CI, LIST_OF_CI -> null;
        };
        return Option.apply(variable);
    }

    /**
     * A new variable of the type that fits the value, holding it: a boolean, a whole number, a
     * date, a set, another collection (as a list), a map, or else a text (null and other numbers
     * included).
     *
     * @param key                the key, with or without {@code ${}}
     * @param showOnReleaseStart whether the value is asked for when a release is created
     * @param requiresValue      whether the variable must have a value
     * @throws IllegalArgumentException when no variable type holds the value
     */
    public static Variable createVariableByValueType(String key, Object value, boolean showOnReleaseStart, boolean requiresValue) {
        Variable variable;
        if (value instanceof Boolean) {
            variable = new BooleanVariable();
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte || value instanceof BigInteger) {
            variable = new IntegerVariable();
        } else if (value instanceof Date || value instanceof Calendar) {
            variable = new DateVariable();
        } else if (value instanceof Set<?>) {
            variable = new SetStringVariable();
        } else if (value instanceof Collection<?>) {
            variable = new ListStringVariable();
        } else if (value instanceof Map<?, ?>) {
            variable = new MapStringStringVariable();
        } else if (value == null || value instanceof String || value instanceof Number || value instanceof Character) {
            variable = new StringVariable();
        } else {
            throw new IllegalArgumentException(String.format("Cannot create variable '%s' from a value of type %s", key, value.getClass().getName()));
        }
        variable.setKey(VariableHelper.withoutVariableSyntax(key));
        variable.setShowOnReleaseStart(showOnReleaseStart);
        variable.setRequiresValue(requiresValue);
        variable.setUntypedValue(value);
        return variable;
    }
}
