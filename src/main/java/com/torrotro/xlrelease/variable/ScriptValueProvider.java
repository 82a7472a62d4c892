package com.torrotro.xlrelease.variable;

import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.ValueProvider;
import com.torrotro.xlrelease.script.ScriptService;

import java.util.Collection;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The values of a variable whose value provider is a script: what the script of the provider's
 * type gives. It serves every concrete type under ScriptValueProviderConfiguration.
 */
@Component
public class ScriptValueProvider implements ValueProvider<Object, ScriptValueProviderConfiguration> {
    private final ScriptService scriptService;

    public ScriptValueProvider(@Lazy ScriptService scriptService) {
        this.scriptService = scriptService;
    }

    @Override
    public Class<ScriptValueProviderConfiguration> getValueProviderConfigurationClass() {
        return ScriptValueProviderConfiguration.class;
    }

    @Override
    public Collection<Object> possibleValues(ScriptValueProviderConfiguration configuration, String containerPlaceholderString) {
        return scriptService.executeScriptValueProvider(configuration, containerPlaceholderString);
    }
}
