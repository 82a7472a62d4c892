package com.torrotro.xlrelease.security;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;

import org.springframework.stereotype.Component;

/**
 * Lets a running script task reach the facets of its own release without the permissions of its
 * script user; any other caller goes through the given checks.
 */
@Component
public class FacetPermissionChecker {
    private final AuthenticationService authenticationService;

    public FacetPermissionChecker(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    public void checkThatScriptTaskBelongsToReleaseOrOtherwise(String releaseId, Runnable otherwiseCheck) {
        boolean scriptTaskOfRelease = hasScriptTask() && Ids.releaseIdFrom(getScriptTask().getId()).equals(Ids.normalizeId(releaseId));
        if (!scriptTaskOfRelease) {
            otherwiseCheck.run();
        }
    }

    /** Whether the current thread runs a script task. */
    public boolean hasScriptTask() {
        return authenticationService.hasScriptTask();
    }

    public Task getScriptTask() {
        return authenticationService.getCurrentScriptTask();
    }
}
