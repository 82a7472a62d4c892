/*
 * Runs automated scripts as the script user configured on a release and afterwards restores the
 * caller's identity. loginScriptUser stores the script's task, release and variables in per-thread
 * slots and saves the current Authentication. It resolves the script user name and password from
 * the release, authenticates them, and checks the result with the release authorization manager
 * before installing a new SecurityContext. logoutScriptUser puts the saved Authentication back and
 * clears every slot. The getters read these slots, so they return values only between a login and
 * a logout on the same thread.
 */
package com.torrotro.xlrelease.security.authentication;

import com.google.common.base.Strings;
import com.torrotro.deployit.security.authentication.PersonalAuthenticationToken;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.reference.VariableMappingUsagePoint;
import com.torrotro.xlrelease.repository.CiProperty;
import com.torrotro.xlrelease.script.VariablesHolderForScriptContext;
import com.torrotro.xlrelease.security.UsernamePassword;
import com.torrotro.xlrelease.service.ConfigurationVariableService;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.authorization.AuthorizationResult;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

import scala.jdk.javaapi.CollectionConverters;

@Component
public class AuthenticationService {

    private AuthenticationManager authenticationManager;
    private AuthorizationManager<Object> releaseAuthorizationManager;

    @Autowired
    public AuthenticationService(
        @Qualifier("authenticationManager") final AuthenticationManager authenticationManager,
        @Qualifier("releaseAuthorizationManager") final AuthorizationManager<Object> releaseAuthorizationManager
    ) {
        this.authenticationManager = authenticationManager;
        this.releaseAuthorizationManager = releaseAuthorizationManager;
    }

    /**
     * Each slot is per thread, so concurrent scripts on different threads do not see each other's
     * task, release or saved identity.
     */
    private ThreadLocal<Authentication> authenticationThreadLocal = new ThreadLocal<>();
    private ThreadLocal<Task> currentScriptTask = new ThreadLocal<>();
    private ThreadLocal<Release> currentScriptRelease = new ThreadLocal<>();
    private ThreadLocal<VariablesHolderForScriptContext> currentVariables = new ThreadLocal<>();

    /**
     * loginScriptUser requires calling logoutScriptUser in a finally block of a script in order to recover
     * previous user.
     */
    public UsernamePassword loginScriptUser(Task task) {
        // The task slot is set before the release login. If any later step throws, the slots
        // already set stay until logoutScriptUser runs, which is why the finally block is needed.
        Release release = task.getRelease();
        currentScriptTask.set(task);
        return loginScriptUser(release);
    }

    public UsernamePassword loginScriptUser(Task task, VariablesHolderForScriptContext variablesHolderForScriptContext) {
        UsernamePassword usernamePass = loginScriptUser(task);
        // This is set after the inner login returns, because loginScriptUser(Release) clears
        // currentVariables at its end. Setting it earlier would erase it.
        currentVariables.set(variablesHolderForScriptContext);
        return usernamePass;
    }

    public UsernamePassword loginScriptUser(Release release) {
        currentScriptRelease.set(release);
        // Variable references in the script user name are replaced with the release's string
        // variable values before the name is used.
        String scriptUser = (String) VariableHelper.replaceAll(release.getScriptUsername(), release.getAllStringVariableValues(), new HashSet<>(), false);
        String scriptUserPassword = resolveUserScriptPassword(release);

        // The current Authentication is saved before any authentication attempt, so
        // logoutScriptUser can restore it even when the login below throws.
        authenticationThreadLocal.set(SecurityContextHolder.getContext().getAuthentication());

        // Cases: a workflow with both user and password empty runs as the release owner. An empty
        // user with a password treats the password as a personal token. A user with a password
        // uses username/password authentication. A user with no password throws
        // IllegalArgumentException. A non-workflow release with both empty matches no branch and
        // keeps the caller's identity.
        if (release.isWorkflow() && Strings.isNullOrEmpty(scriptUser) && Strings.isNullOrEmpty(scriptUserPassword)) {
            authenticateScriptUser(new OwnerAuthenticationToken(release.getOwner(), null));
        } else if (Strings.isNullOrEmpty(scriptUser) && !Strings.isNullOrEmpty(scriptUserPassword)) {
            authenticateScriptUser(new PersonalAuthenticationToken(scriptUserPassword));
        } else if (!Strings.isNullOrEmpty(scriptUser)) {
            if (Strings.isNullOrEmpty(scriptUserPassword)) {
                throw new IllegalArgumentException(String.format("'Password' property has to be set to run automated tasks as '%s'", scriptUser));
            } else {
                authenticateScriptUser(new UsernamePasswordAuthenticationToken(scriptUser, scriptUserPassword));
            }
        }
        // Clears any variables left from earlier on this thread. The overload that takes variables
        // sets them again afterwards.
        currentVariables.remove();
        // The resolved pair is returned even when no branch authenticated, for example with both
        // values empty.
        return UsernamePassword.apply(scriptUser, scriptUserPassword);
    }

    /**
     * The authentication manager reports a failed login by throwing. A null or denied
     * authorization result becomes a SecurityException. A fresh context is installed only when
     * access is granted, so the context saved at login is not changed.
     */
    private void authenticateScriptUser(final Authentication token) {
        Authentication authentication = authenticationManager.authenticate(token);
        AuthorizationResult authorizationResult = releaseAuthorizationManager.authorize(() -> authentication, null);
        if (authorizationResult != null && authorizationResult.isGranted()) {
            SecurityContext newCtxt = SecurityContextHolder.createEmptyContext();
            newCtxt.setAuthentication(authentication);
            SecurityContextHolder.setContext(newCtxt);
        } else {
            throw new SecurityException("User is not authorized: " + authentication.getName());
        }
    }

    /**
     * logoutScriptUser restores the authentication that was active before loginScriptUser and clears the
     * script context of the current thread.
     */
    public void logoutScriptUser() {
        // A new context holds the saved Authentication. If no login ran on this thread, the
        // restored authentication is null.
        SecurityContext newCtxt = SecurityContextHolder.createEmptyContext();
        newCtxt.setAuthentication(authenticationThreadLocal.get());
        SecurityContextHolder.setContext(newCtxt);
        authenticationThreadLocal.remove();
        currentScriptRelease.remove();
        currentScriptTask.remove();
        currentVariables.remove();
    }

    /**
     * This tests the release slot, because loginScriptUser(Release) can run without a task.
     * hasScriptTask tells the two cases apart.
     */
    public boolean isInScriptTask() {
        return currentScriptRelease.get() != null;
    }

    public boolean hasScriptTask() {
        return currentScriptTask.get() != null;
    }

    /**
     * The two exceptions separate "no script running" from "script running for a release without a
     * task".
     */
    @NonNull
    public Task getCurrentScriptTask() {
        if (!isInScriptTask())
            throw new IllegalStateException("Current authentication context is not a script task");
        if(currentScriptTask.get() == null)
            throw new IllegalStateException("Script task not available in this context");
        return currentScriptTask.get();
    }

    @NonNull
    public Release getCurrentScriptRelease() {
        if (!isInScriptTask())
            throw new IllegalStateException("Current authentication context is not a script task");
        return currentScriptRelease.get();
    }

    public boolean hasVariablesHolderForScriptContext() {
        return currentVariables.get() != null;
    }

    @NonNull
    public VariablesHolderForScriptContext getCurrentVariablesHolderForScriptContext() {
        if (!hasVariablesHolderForScriptContext())
            throw new IllegalStateException("Current VariablesHolderForScriptContext is null");

        return currentVariables.get();
    }

    /**
     * When the release maps scriptUserPassword to a variable, the release gets a copy of the
     * mapping while the variable value is written into the password property through its usage
     * point. That value is then decrypted, and the original password and the original mapping
     * object are put back. orElseThrow fails if the release has no such CI property. Without a
     * mapping, the stored password is decrypted directly.
     */
    private String resolveUserScriptPassword (Release release) {
        Map<String, String> variableMapping = release.getVariableMapping();
        var propName = "scriptUserPassword";
        if (variableMapping != null && variableMapping.containsKey(propName)) {
            String scriptUserPass = release.getScriptUserPassword();
            var variableMappingCopy = new HashMap<>(variableMapping);
            release.setVariableMapping(variableMappingCopy);

            String varKey = variableMappingCopy.get(propName);
            VariableMappingUsagePoint usagePoint = CiProperty.of(release,propName)
                    .map( ciProperty -> new VariableMappingUsagePoint(release,propName,ciProperty))
                    .orElseThrow();

            ConfigurationVariableService.replaceFromUsagePoint(VariableHelper.withoutVariableSyntax(varKey), usagePoint, CollectionConverters.asScala(VariableHelper.getAllReleaseVariablesByKeys(release).values()).toSeq());

            String resolvedPass = PasswordEncrypter.getInstance().ensureDecrypted(release.getScriptUserPassword());
            release.setScriptUserPassword(scriptUserPass);
            release.setVariableMapping(variableMapping);

            return resolvedPass;
        }

        return PasswordEncrypter.getInstance().ensureDecrypted(release.getScriptUserPassword());
    }
}
