package com.torrotro.xlrelease.domain.variables;

import java.util.Collection;

/**
 * Generic interface for all possible value providers.
 *
 * @param <U> the type of value objects
 * @param <T> a ValueProviderConfiguration
 */
public interface ValueProvider<U, T extends ValueProviderConfiguration> {

    /**
     * Method to return the expected configuration object of the value provider.
     *
     * @return configuration class of value provider
     */
    Class<T> getValueProviderConfigurationClass();

    /**
     * Method to return an object which is a wrapper of all possible values.
     *
     * @param configuration              config of type T
     * @param containerPlaceholderString the container id placeholder
     * @return list of values
     */
    Collection<U> possibleValues(T configuration, String containerPlaceholderString);
}
