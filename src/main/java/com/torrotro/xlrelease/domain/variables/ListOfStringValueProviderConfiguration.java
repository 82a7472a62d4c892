/*
 * A value provider configuration that holds the fixed list of texts a variable may take.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * A value provider that offers a fixed list of texts.
 */
@Metadata(label = "List box", description = "A value provider that offers a fixed list of texts.")
public class ListOfStringValueProviderConfiguration extends ValueProviderConfiguration {
    @Property(description = "The values the variable may take.")
    private List<String> values = new ArrayList<>();

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        // The given list is copied, so later changes to the caller's list don't reach this one.
        // Null becomes an empty list rather than null.
        this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
    }
}
