/*
 * Stand-in for the maker's validated CI, which cannot be had here: a CI with the validation messages
 * found on it.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.List;

public class ValidatedConfigurationItem extends BaseConfigurationItem {
    private final ConfigurationItem wrapped;
    private final List<ValidationMessage> validations;

    public ValidatedConfigurationItem(ConfigurationItem wrapped, List<ValidationMessage> validations) {
        this.wrapped = wrapped;
        this.validations = validations;
        setId(wrapped.getId());
    }

    public ConfigurationItem getWrapped() {
        return wrapped;
    }

    public List<ValidationMessage> getValidations() {
        return validations;
    }

    @Override
    public com.torrotro.deployit.plugin.api.reflect.Type getType() {
        return wrapped.getType();
    }
}
