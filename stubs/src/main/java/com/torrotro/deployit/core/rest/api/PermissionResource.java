/*
 * Stand-in for the maker's permission resource, which cannot be had here: only its error for a
 * permission name that no permission has.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

public final class PermissionResource {
    private PermissionResource() {
    }

    @HttpResponseCodeResult(statusCode = 400)
    public static class UnknownPermissionException extends RuntimeException {
        public UnknownPermissionException(String permissionName) {
            super(String.format("Unknown permission '%s'", permissionName));
        }
    }
}
