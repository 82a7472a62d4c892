package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The global variables of the server, visible in every release. They are the children of
 * {@link #GLOBAL_VARIABLES_ID}.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, description = "The global variables of the server.")
public class GlobalVariables extends BaseConfigurationItem {
    /** The id of the global variables; each global variable has an id below it. */
    public static final String GLOBAL_VARIABLES_ID = "Configuration/variables/global";

    @Property(asContainment = true)
    private List<Variable> variables = new ArrayList<>();

    public GlobalVariables() {
        this.id = GLOBAL_VARIABLES_ID;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables == null ? new ArrayList<>() : new ArrayList<>(variables);
    }

    /** Adds the variable at the end and returns it. */
    public Variable addVariable(Variable variable) {
        variables.add(variable);
        return variable;
    }

    /** A new map of the variables by key, in their order; changing it leaves this object as it is. */
    public Map<String, Variable> getVariablesByKeys() {
        Map<String, Variable> byKeys = new LinkedHashMap<>();
        variables.forEach(variable -> byKeys.put(variable.getKey(), variable));
        return byKeys;
    }
}
