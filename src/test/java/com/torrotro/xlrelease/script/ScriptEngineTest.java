/*
 * Runs scripts through a JythonScriptService made of a real ScriptLifeCycle, ScriptExecutor and
 * ScriptVariables, with mocks for the services around them. The constructor builds one release
 * holding string variable v1 = "a", and a phase linked to it. Each test adds its task to that
 * phase, so scripts and preconditions see the release's variables. The tests cover a custom script
 * task of type SampleEcho, the success and failure results of plain script tasks, the three
 * precondition results, and a value provider whose references fail to resolve.
 */
package com.torrotro.xlrelease.script;

import acme.Choices;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.configuration.ReleasePasswordSettings;
import com.torrotro.xlrelease.configuration.TaskTimeoutSettings;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.features.settings.CustomScriptTaskSettings;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.ConfigurationService;
import com.torrotro.xlrelease.service.ConfigurationVariableService;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.VariableService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** Custom script tasks and the kinds of script results, through the Jython engine. */
class ScriptEngineTest {
    /**
     * This one two-thread pool is passed for all three executor parameters of the service, and
     * stop() shuts it down after each test so its threads do not outlive the test.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final Phase phase = new Phase();
    private final JythonScriptService scripts;
    private final Release release = new Release();
    private final ConfigurationVariableService configurationVariables = mock(ConfigurationVariableService.class);
    private final AuthenticationService authentication = mock(AuthenticationService.class);

    ScriptEngineTest() {
        // Must run before PasswordEncrypter.getInstance() is called below, both for
        // ScriptVariables and for encrypting the secret.
        PasswordEncrypter.init(new SecretKeySpec(new byte[16], "AES"));
        release.setId("Applications/Folder1/Release1");
        StringVariable variable = new StringVariable();
        variable.setId("Applications/Folder1/Release1/Variable1");
        variable.setKey("v1");
        variable.setValue("a");
        // The one variable, key v1 with value "a", is what the first precondition checks.
        release.setVariables(new ArrayList<>(List.of(variable)));
        phase.setId("Applications/Folder1/Release1/Phase1");
        // Tasks added to the phase reach this release through it.
        phase.setRelease(release);
        VariableService variables = mock(VariableService.class);
        // Global and folder variables are stubbed as empty, so only the release variables reach
        // the scripts.
        when(variables.findGlobalVariablesOrEmpty()).thenReturn(new GlobalVariables());
        FolderVariableService folderVariables = mock(FolderVariableService.class);
        when(folderVariables.getAllFromAncestry(any())).thenReturn(new FolderVariables());
        PermissionChecker permissions = mock(PermissionChecker.class);
        // Any permission on any release is granted.
        when(permissions.hasPermission(any(), any(Release.class))).thenReturn(true);
        ConfigurationService configurations = mock(ConfigurationService.class);
        // Each settings id the service reads is stubbed with a default settings object. An
        // unstubbed read would get null from the mock.
        when(configurations.read("Configuration/settings/ReleasePasswordSettings")).thenReturn(new ReleasePasswordSettings());
        when(configurations.read("Configuration/settings/TaskTimeoutSettings")).thenReturn(new TaskTimeoutSettings());
        when(configurations.getFeatureSettings("xlrelease.CustomScriptTaskSettings")).thenReturn(new CustomScriptTaskSettings());
        ScriptVariables scriptVariables = new ScriptVariables(variables, folderVariables, PasswordEncrypter.getInstance(), mock(CiIdService.class), permissions);
        ReleaseService releases = mock(ReleaseService.class);
        // The service looks the release up by id and gets this same in-memory object.
        when(releases.findById(release.getId())).thenReturn(release);
        scripts = new JythonScriptService(new ScriptLifeCycle(), new ScriptExecutor(), authentication, releases,
                scriptVariables, permissions, mock(CommentService.class), XlrConfig.bootConfig(), mock(AttachmentService.class),
                configurationVariables, configurations, executor, executor, executor);
    }

    @AfterEach
    void stop() {
        executor.shutdownNow();
    }

    @Test
    void aCustomScriptTaskRunsItsTypesScriptWithItsInputsAndSetsItsOutputs() {
        CustomScriptTask task = new CustomScriptTask();
        task.setId(phase.getId() + "/Task1");
        // Built through SampleEcho's type descriptor, so the script has that type's msg, secret
        // and answer properties.
        PythonScript script = Type.valueOf(SampleEcho.class).getDescriptor().newInstance(task.getId() + "/PythonScript");
        script.setProperty("msg", "hi there");
        // secret is a password property, so it is stored encrypted.
        script.setProperty("secret", PasswordEncrypter.getInstance().encrypt("s3cr3t"));
        task.setPythonScript(script);
        phase.addTask(task, 0);
        task.setExecutionId("custom");

        CustomScriptTaskResult result = scripts.executeCustomScriptTask(task);

        // The execution log is passed as the failure message, so a failing run shows the script's
        // output.
        assertInstanceOf(SuccessCustomScriptTaskResult.class, result, result.getExecutionLog());
        assertTrue(result.getExecutionLog().contains("msg=hi there"), result.getExecutionLog());
        // answer is msg in upper case, and the status line is "done " followed by it.
        assertEquals("HI THERE", result.getResults().getOutputVariables().get("answer"));
        assertEquals("done HI THERE", result.getResults().getStatusLine());
    }

    @Test
    void scriptResultsFollowTheScriptsOutcomeAndPreconditionsTheirValue() {
        ScriptTask task = new ScriptTask();
        task.setId(phase.getId() + "/Task2");
        phase.addTask(task, 0);
        // Each run returns a new result: a normal end and sys.exit(0) give success, and an
        // exception or a nonzero exit code gives failure.
        assertInstanceOf(SuccessScriptTaskResult.class, run(task, "releaseVariables['v1'] = 'b'\nprint 'ok'"));
        assertInstanceOf(FailureScriptTaskResult.class, run(task, "raise Exception('boom')"));
        assertInstanceOf(SuccessScriptTaskResult.class, run(task, "import sys\nsys.exit(0)"));
        assertInstanceOf(FailureScriptTaskResult.class, run(task, "import sys\nsys.exit(3)"));
        // Collecting the variables of a failed script fails too: still a failure result.
        assertInstanceOf(FailureScriptTaskResult.class, run(task, "releaseVariables['v2'] = object()\nraise Exception('boom')"));

        task.setPrecondition("releaseVariables['v1'] == 'a'");
        // v1 still reads "a" here, although the first script assigned "b" to it.
        assertInstanceOf(ValidPreconditionResult.class, scripts.executePrecondition(task));
        task.setPrecondition("result = False");
        // Assigning False to result makes the precondition invalid.
        assertInstanceOf(InvalidPreconditionResult.class, scripts.executePrecondition(task));
        task.setPrecondition("x = 1");
        // A statement that neither is an expression nor sets result gives an exception result
        // rather than a valid or invalid one.
        assertInstanceOf(ExceptionPreconditionResult.class, scripts.executePrecondition(task));
    }

    @Test
    void aValueProviderWhoseReferencesCannotBeResolvedAnswersAtOnceAndLogsTheScriptUserOut() {
        Choices choices = new Choices();
        choices.setVariable(release.getVariables().get(0));
        // Every reference lookup now throws, so the provider's references cannot be resolved.
        doThrow(new IllegalStateException("unresolved")).when(configurationVariables).resolveFromCi(any(), any(), any());

        long start = System.currentTimeMillis();
        // The call returns null, and the 30-second bound shows it did not wait out a long timeout.
        // verify with timeout keeps polling for up to 5000 ms, so the logout may happen on another
        // thread after the call returns.
        assertNull(scripts.executeScriptValueProvider(choices, null));
        assertTrue(System.currentTimeMillis() - start < 30_000);
        verify(authentication, timeout(5_000)).logoutScriptUser();
    }

    /**
     * Each run sets the script text as the execution id, so each run has its own id.
     */
    private ScriptTaskResult run(ScriptTask task, String script) {
        task.setScript(script);
        task.setExecutionId(script);
        return scripts.executeScriptTask(task);
    }
}
