package com.torrotro.xlrelease.security;

import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * The start sequence depends on this bean, so the permission checks are in place before any
 * service starts: the permission checker is created, and the release server's permissions are
 * registered so that they are found by name. No code reaches the permission checker other than
 * through Spring, so the holder only orders the start.
 */
@Component("permissionCheckerHolder")
@DependsOn("permissionChecker")
public class PermissionCheckerHolder {

    public PermissionCheckerHolder() {
        // Loading the constants registers them with the platform's permissions.
        XLReleasePermissions.getGlobalPermissions();
    }
}
