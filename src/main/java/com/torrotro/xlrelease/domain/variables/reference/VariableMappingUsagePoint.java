package com.torrotro.xlrelease.domain.variables.reference;

import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.repository.CiProperty;

/**
 * A place where a variable is used through the variable mapping of a CI: the CI, the path of one
 * of its properties (the key of the mapping), and that property, into which the variable's value
 * is written when it is resolved.
 */
public class VariableMappingUsagePoint {
    private final PlanItem ci;
    private final String propertyName;
    private final CiProperty property;

    public VariableMappingUsagePoint(PlanItem ci, String propertyName, CiProperty property) {
        this.ci = ci;
        this.propertyName = propertyName;
        this.property = property;
    }

    public PlanItem getCi() {
        return ci;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public CiProperty getProperty() {
        return property;
    }
}
