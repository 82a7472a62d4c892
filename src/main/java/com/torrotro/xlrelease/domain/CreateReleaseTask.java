package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that creates a release from a template. Its template variables hold the values given to
 * the variables of the new release; their ids lie below the task's.
 */
@Metadata(description = "A task that creates a release from a template.")
public class CreateReleaseTask extends Task {
    @Property(asContainment = true)
    protected List<Variable> templateVariables = new ArrayList<>();

    public CreateReleaseTask() {
        automated = true;
    }

    public List<Variable> getTemplateVariables() {
        return templateVariables;
    }
}
