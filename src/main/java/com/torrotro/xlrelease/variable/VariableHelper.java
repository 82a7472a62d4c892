package com.torrotro.xlrelease.variable;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Helpers for the {@code ${key}} syntax by which texts refer to variables, and for lists of
 * variables. Keys are given without {@code ${}}; maps of values are keyed by {@code ${key}}.
 */
public final class VariableHelper {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^${}]+)}");

    private VariableHelper() {
    }

    /** {@code ${name}} gives {@code name}; any other text, null included, is returned as it is. */
    public static String withoutVariableSyntax(String keyOrReference) {
        if (keyOrReference != null && keyOrReference.length() > 3 && keyOrReference.startsWith("${") && keyOrReference.endsWith("}")) {
            return keyOrReference.substring(2, keyOrReference.length() - 1);
        }
        return keyOrReference;
    }

    /** The text refers to at least one variable. */
    public static boolean containsVariables(String text) {
        return text != null && VARIABLE.matcher(text).find();
    }

    /** The whole text is one reference to a variable, such as {@code ${name}}. */
    public static boolean containsOnlyVariable(String text) {
        return text != null && VARIABLE.matcher(text).matches();
    }

    /** The keys of the variables the text refers to, in the order they first appear. */
    public static Set<String> collectVariables(String text) {
        Set<String> keys = new LinkedHashSet<>();
        if (text != null) {
            Matcher matcher = VARIABLE.matcher(text);
            while (matcher.find()) {
                keys.add(matcher.group(1));
            }
        }
        return keys;
    }

    /**
     * Replaces each reference to a variable by its value, a null value by an empty text. The
     * keys without value are added to {@code unresolved}; their references stay as they are, or
     * are replaced by an empty text when {@code freezeEvenIfUnresolved} is set.
     *
     * @param values the values by key, written as {@code ${key}} or as the bare key; null is read
     *               as an empty map
     * @return the text with the values in it (a String), null for a null text
     */
    public static Object replaceAll(String text, Map<String, String> values, Set<String> unresolved, boolean freezeEvenIfUnresolved) {
        if (text == null) {
            return null;
        }
        Map<String, String> knownValues = values == null ? Map.of() : values;
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String reference = matcher.group();
            String key = matcher.group(1);
            String replacement;
            if (knownValues.containsKey(reference)) {
                replacement = Objects.toString(knownValues.get(reference), "");
            } else if (knownValues.containsKey(key)) {
                replacement = Objects.toString(knownValues.get(key), "");
            } else {
                unresolved.add(key);
                replacement = freezeEvenIfUnresolved ? "" : reference;
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * The values of the variables as text, by {@code ${key}} (as {@code Release.getAllStringVariableValues()}),
     * in the order of the list; a later variable wins over an earlier one with the same key.
     * Password variables and variables without a value are left out.
     */
    public static Map<String, String> getVariableValuesAsStrings(List<Variable> variables) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Variable variable : variables) {
            String value = variable.getValueAsString();
            if (!variable.isPassword() && value != null) {
                values.put("${" + variable.getKey() + "}", value);
            }
        }
        return values;
    }

    /** The values as text, by {@code ${key}}, of the variables the release uses; password variables are left out. */
    public static Map<String, String> getUsedStringVariables(Release release) {
        return getVariableValuesAsStrings(release.getVariables().stream().filter(release::isVariableUsed).toList());
    }

    /** The values as text, by {@code ${key}}, of the variables the task refers to; password variables are left out. */
    public static Map<String, String> getUsedStringVariables(Task task) {
        List<Variable> referencedVariables = task.getReferencedVariables();
        return referencedVariables == null ? new LinkedHashMap<>() : getVariableValuesAsStrings(referencedVariables);
    }

    /**
     * Every variable a release can refer to, by key: the global variables, then the folder
     * variables, then the release's own, each present when the release carries them. A later
     * one wins over an earlier one with the same key.
     */
    public static Map<String, Variable> getAllReleaseVariablesByKeys(Release release) {
        Map<String, Variable> byKeys = new LinkedHashMap<>();
        GlobalVariables globalVariables = release.getGlobalVariables();
        if (globalVariables != null) {
            byKeys.putAll(globalVariables.getVariablesByKeys());
        }
        FolderVariables folderVariables = release.getFolderVariables();
        if (folderVariables != null) {
            byKeys.putAll(folderVariables.getVariablesByKeys());
        }
        byKeys.putAll(release.getVariablesByKeys());
        return byKeys;
    }

    /** The id is the id of a global variable. */
    public static boolean isGlobalVariableId(String id) {
        return id != null && id.startsWith(GlobalVariables.GLOBAL_VARIABLES_ID + "/");
    }

    /**
     * @throws IllegalArgumentException when the ids differ, for instance when the variable sent
     *                                  has another id than the one addressed
     */
    public static void checkVariableIdsAreTheSame(String oldId, String newId) {
        checkArgument(Objects.equals(oldId, newId), "Variable id [%s] does not match the id [%s] of the variable given", oldId, newId);
    }

    /**
     * Checks a list of variables before it is stored: no null element, each with a key, and no
     * two with the same key.
     *
     * @throws IllegalArgumentException at the first error
     */
    public static void checkVariables(List<Variable> variables) {
        checkArgument(variables != null, "A list of variables must be given");
        Set<String> keys = new HashSet<>();
        for (Variable variable : variables) {
            checkArgument(variable != null, "The list of variables contains an empty element");
            checkArgument(variable.getKey() != null && !variable.getKey().isBlank(), "Variable [%s] must have a 'key' field", variable.getId());
            checkArgument(keys.add(variable.getKey()), "Variable key '%s' is used more than once", variable.getKey());
        }
    }
}
