/*
 * Stand-in for the maker's access-denied error, which cannot be had here: the current user lacks a
 * permission, globally or on a configuration item.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.permission.Permission;

@HttpResponseCodeResult(statusCode = 403)
public class PermissionDeniedException extends RuntimeException {
    public PermissionDeniedException(String message) {
        super(message);
    }

    public static PermissionDeniedException withMessage(String message) {
        return new PermissionDeniedException(message);
    }

    /** The permission is missing on the configuration item with the id, or globally when the id is null. */
    public static PermissionDeniedException forPermission(Permission permission, String onConfigurationItem) {
        String message = onConfigurationItem == null
                ? String.format("You do not have the '%s' permission", permission.getPermissionName())
                : String.format("You do not have the '%s' permission on %s", permission.getPermissionName(), onConfigurationItem);
        return new PermissionDeniedException(message);
    }
}
