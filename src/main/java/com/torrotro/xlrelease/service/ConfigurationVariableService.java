package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.domain.variables.reference.VariableMappingUsagePoint;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import scala.jdk.javaapi.CollectionConverters;

/**
 * Resolves the references to variables that configurations carry in their properties.
 */
@Service
public class ConfigurationVariableService {
    private final JdbcTemplate jdbcTemplate;

    public ConfigurationVariableService(@Qualifier("xlrRepositoryJdbcTemplate") JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    /**
     * Replaces, in place, the references to global variables ({@code ${global.name}}) in the text and
     * password properties of the configuration by their values, password variables included;
     * references to unknown variables stay as they are.
     */
    public void resolve(Configuration configuration) {
        resolve(configuration, globalVariableValues());
    }

    /**
     * Resolves the references to global variables in the given properties of the CI (a script's
     * input properties, for instance): in its text properties, and in the configurations they
     * refer to as {@link #resolve(Configuration)} does. The values are those of the global
     * variables given, or of the stored ones when none are given.
     */
    public void resolveFromCi(ConfigurationItem ci, GlobalVariables globalVariables,
                              Function<ConfigurationItem, ? extends scala.collection.Iterable<PropertyDescriptor>> propertiesOf) {
        Map<String, String> values = globalVariables == null ? globalVariableValues() : valuesOf(globalVariables);
        for (PropertyDescriptor property : CollectionConverters.asJava(propertiesOf.apply(ci))) {
            Object value = property.get(ci);
            if (value instanceof Configuration configuration) {
                resolve(configuration, values);
            } else if (value instanceof Collection<?> elements) {
                elements.stream().filter(Configuration.class::isInstance).forEach(configuration -> resolve((Configuration) configuration, values));
            } else {
                resolveText(ci, property, values);
            }
        }
    }

    /**
     * Writes the value of the variable with the key into the property of the usage point, and
     * removes the property's entry from the CI's variable mapping, so the property holds the value
     * itself (a text property gets the value as text).
     *
     * @throws LogFriendlyNotFoundException when no variable has the key
     */
    public static void replaceFromUsagePoint(String variableKey, VariableMappingUsagePoint usagePoint, scala.collection.Seq<Variable> releaseVariables) {
        Variable variable = CollectionConverters.asJava(releaseVariables).stream()
                .filter(candidate -> variableKey.equals(candidate.getKey()))
                .reduce((first, second) -> second)
                .orElseThrow(() -> new LogFriendlyNotFoundException("Variable '%s' mapped on property '%s' of '%s' does not exist",
                        variableKey, usagePoint.getPropertyName(), usagePoint.getCi().getId()));
        PropertyDescriptor property = usagePoint.getProperty().getDescriptor();
        usagePoint.getProperty().setValue(property.getKind() == PropertyKind.STRING ? variable.getValueAsString() : variable.getValue());
        if (usagePoint.getCi().getVariableMapping() != null) {
            usagePoint.getCi().getVariableMapping().remove(usagePoint.getPropertyName());
        }
    }

    private static void resolve(Configuration configuration, Map<String, String> values) {
        configuration.getType().getDescriptor().getPropertyDescriptors().forEach(property -> resolveText(configuration, property, values));
    }

    private static void resolveText(ConfigurationItem ci, PropertyDescriptor property, Map<String, String> values) {
        if (property.getKind() == PropertyKind.STRING && property.get(ci) instanceof String text && VariableHelper.containsVariables(text)) {
            property.set(ci, VariableHelper.replaceAll(text, values, new HashSet<>(), false));
        }
    }

    // The global variables are one stored document, under their id, among the configuration items.
    private Map<String, String> globalVariableValues() {
        List<String> stored = jdbcTemplate.queryForList("SELECT CONTENT FROM XLR_CONFIGURATIONS WHERE CI_ID = ?", String.class,
                GlobalVariables.GLOBAL_VARIABLES_ID);
        return stored.isEmpty() ? new HashMap<>() : valuesOf(CiJsonStorage.fromJson(stored.get(0), null));
    }

    private static Map<String, String> valuesOf(GlobalVariables globalVariables) {
        Map<String, String> values = new HashMap<>();
        for (Variable variable : globalVariables.getVariables()) {
            if (variable.getValueAsString() != null) {
                values.put("${" + variable.getKey() + "}", variable.getValueAsString());
            }
        }
        return values;
    }
}
