/*
 * Gives a list box variable's possible values as a copy of the fixed strings in its configuration,
 * and reports the configuration type it serves.
 */
package com.torrotro.xlrelease.variable;

import com.torrotro.xlrelease.domain.variables.ListOfStringValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.ValueProvider;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.stereotype.Component;

/**
 * The values of a list box variable: the fixed list of its configuration.
 */
@Component
public class ListOfStringValueProvider implements ValueProvider<String, ListOfStringValueProviderConfiguration> {

    @Override
    public Class<ListOfStringValueProviderConfiguration> getValueProviderConfigurationClass() {
        return ListOfStringValueProviderConfiguration.class;
    }

    @Override
    public Collection<String> possibleValues(ListOfStringValueProviderConfiguration configuration, String containerPlaceholderString) {
        // The new ArrayList copies the values, so changes to the returned collection leave the
        // configuration's list as it is; the placeholder text is not used.
        return new ArrayList<>(configuration.getValues());
    }
}
