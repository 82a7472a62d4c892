package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Says where the values a variable may take come from. It is nested in its variable; the
 * {@link ValueProvider} registered for its class computes the values.
 */
@Metadata(virtual = true, description = "Where the values a variable may take come from.")
public abstract class ValueProviderConfiguration extends BaseConfigurationItem {
    @Property(asContainment = true, hidden = true, description = "The variable this value provider belongs to.")
    protected Variable variable;

    protected ValueProviderConfiguration() {
    }

    public Variable getVariable() {
        return variable;
    }

    public void setVariable(Variable variable) {
        this.variable = variable;
    }
}
