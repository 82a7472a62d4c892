/*
 * Stand-in for the maker's permission resource, which cannot be had here: only its error for a
 * permission name that no permission has.
 */
package com.torrotro.deployit.core.rest.api;

public final class PermissionResource {
    private PermissionResource() {
    }

    public static class UnknownPermissionException extends RuntimeException {
        public UnknownPermissionException(String permissionName) {
            super(String.format("Unknown permission '%s'", permissionName));
        }
    }
}
