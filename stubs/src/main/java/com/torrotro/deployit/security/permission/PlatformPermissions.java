/*
 * Stand-in for the maker's platform permissions, which cannot be had here.
 */
package com.torrotro.deployit.security.permission;

public final class PlatformPermissions {
    public static final Permission ADMIN = Permission.definePermission("admin", Permission.GLOBAL);
    public static final Permission EDIT_SECURITY = Permission.definePermission("security#edit", Permission.GLOBAL);
    public static final Permission VIEW_SECURITY = Permission.definePermission("security#view", Permission.GLOBAL);

    private PlatformPermissions() {
    }
}
