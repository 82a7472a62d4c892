/*
 * Ties DefaultScriptService to the engine name "jython": engine() reports that name, and accepts()
 * matches a requested engine against it. All script running is inherited; this class only passes
 * its collaborators up.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.ConfigurationService;
import com.torrotro.xlrelease.service.ConfigurationVariableService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.spring.configuration.ExecutorNames;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Runs the scripts of tasks, preconditions, failure handlers, environment checks and value
 * providers with Jython 2.7.
 */
@Service
public class JythonScriptService extends DefaultScriptService {
    public static final String ENGINE = "jython";

    public JythonScriptService(ScriptLifeCycle scriptLifeCycle, ScriptExecutor scriptExecutor, AuthenticationService authenticationService,
                               ReleaseService releaseService, ScriptVariables scriptVariables, PermissionChecker permissions,
                               CommentService commentService, XlrConfig xlrConfig, AttachmentService attachmentService,
                               ConfigurationVariableService configurationVariableService, ConfigurationService configurationService,
                               @Lazy @Qualifier(ExecutorNames.TIMEOUT_EXECUTOR_NAME) ScheduledExecutorService timeoutExecutor,
                               @Lazy @Qualifier(ExecutorNames.AUXILIARY_EXECUTOR_NAME) ScheduledExecutorService auxiliaryExecutor,
                               @Lazy @Qualifier(ExecutorNames.POLLING_EXECUTOR_NAME) ScheduledExecutorService pollingExecutor) {
        super(scriptLifeCycle, scriptExecutor, authenticationService, releaseService, scriptVariables, permissions, commentService,
                xlrConfig, attachmentService, configurationVariableService, configurationService, timeoutExecutor, auxiliaryExecutor, pollingExecutor);
    }

    @Override
    public String engine() {
        return ENGINE;
    }

    @Override
    public boolean accepts(String value) {
        // The match ignores case, so "Jython" and "JYTHON" also select this service; null gives
        // false.
        return ENGINE.equalsIgnoreCase(value);
    }
}
