package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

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
        Map<String, String> values = globalVariableValues();
        for (PropertyDescriptor property : configuration.getType().getDescriptor().getPropertyDescriptors()) {
            if (property.getKind() == PropertyKind.STRING && property.get(configuration) instanceof String text && VariableHelper.containsVariables(text)) {
                property.set(configuration, VariableHelper.replaceAll(text, values, new HashSet<>(), false));
            }
        }
    }

    // The global variables are one stored document, under their id, among the configuration items.
    private Map<String, String> globalVariableValues() {
        List<String> stored = jdbcTemplate.queryForList("SELECT CONTENT FROM XLR_CONFIGURATIONS WHERE CI_ID = ?", String.class,
                GlobalVariables.GLOBAL_VARIABLES_ID);
        Map<String, String> values = new HashMap<>();
        if (!stored.isEmpty()) {
            GlobalVariables globalVariables = CiJsonStorage.fromJson(stored.get(0), null);
            for (Variable variable : globalVariables.getVariables()) {
                if (variable.getValueAsString() != null) {
                    values.put("${" + variable.getKey() + "}", variable.getValueAsString());
                }
            }
        }
        return values;
    }
}
