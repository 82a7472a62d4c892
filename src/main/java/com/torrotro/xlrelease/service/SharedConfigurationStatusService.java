package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.script.XlrScriptContext;
import com.torrotro.xlrelease.script.builder.ScriptContextBuilder;
import com.torrotro.xlrelease.views.SharedConfigurationStatusResponse;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Tests shared configurations. A configuration type brings its own connection test: a script, found
 * as its {@code scriptLocation} property says (as facet checks are); the test passes when the script
 * runs through and fails with the script's error. A type without one answers that it cannot be done.
 */
@Service
public class SharedConfigurationStatusService {
    private final ScriptService scriptService;

    public SharedConfigurationStatusService(@Lazy ScriptService scriptService) {
        this.scriptService = scriptService;
    }

    public boolean hasScript(Configuration configuration) {
        return configuration.hasProperty("scriptLocation");
    }

    public SharedConfigurationStatusResponse checkStatus(Configuration configuration) {
        if (!hasScript(configuration)) {
            return new SharedConfigurationStatusResponse(false,
                    "No connection test exists for configurations of type " + configuration.getType());
        }
        try (XlrScriptContext context = ScriptContextBuilder.connectionTestScriptContext(configuration)) {
            scriptService.executeScript(context);
            return new SharedConfigurationStatusResponse(true, null);
        } catch (Exception e) {
            return new SharedConfigurationStatusResponse(false, e.getMessage());
        }
    }
}
