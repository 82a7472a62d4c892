package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The folder variables visible in a folder: its own and, as the service gathers them, those of
 * its ancestors. Each variable knows the folder it belongs to ({@link Variable#getFolderId()}).
 */
@Metadata(description = "The folder variables visible in a folder.")
public class FolderVariables extends BaseConfigurationItem {
    @Property(asContainment = true)
    private List<Variable> variables = new ArrayList<>();

    public FolderVariables() {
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

    /**
     * A new map of the variables by key; when two variables share a key the later one wins, so a
     * folder's own variable hides an ancestor's when the ancestors come first. Changing the map
     * leaves this object as it is.
     */
    public Map<String, Variable> getVariablesByKeys() {
        Map<String, Variable> byKeys = new LinkedHashMap<>();
        variables.forEach(variable -> byKeys.put(variable.getKey(), variable));
        return byKeys;
    }
}
