/*
 * Stand-in for the maker's permission type, which cannot be had here: a named permission that applies
 * at one level (global, folder, template, release); every permission created is registered by name.
 */
package com.torrotro.deployit.security.permission;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Permission {
    public static final String GLOBAL = "global";

    private static final Map<String, Permission> registry = new LinkedHashMap<>();

    private final String permissionName;
    private final String level;

    private Permission(String permissionName, String level) {
        this.permissionName = permissionName;
        this.level = level;
    }

    /** Creates and registers a permission; a name is registered once. */
    public static synchronized Permission definePermission(String permissionName, String level) {
        return registry.computeIfAbsent(permissionName, name -> new Permission(name, level));
    }

    /** The registered permission of that name, or null. */
    public static synchronized Permission find(String permissionName) {
        return registry.get(permissionName);
    }

    public static synchronized Collection<Permission> getAll() {
        return registry.values();
    }

    public String getPermissionName() {
        return permissionName;
    }

    /** The level at which the permission applies: "global", "folder", "template" or "release". */
    public String getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return permissionName;
    }
}
