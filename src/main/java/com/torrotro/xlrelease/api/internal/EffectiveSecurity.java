package com.torrotro.xlrelease.api.internal;

import java.util.Set;

/**
 * The permissions the current user holds on a release or template, inherited ones included.
 */
public class EffectiveSecurity {
    private final Set<String> permissions;

    public EffectiveSecurity(Set<String> permissions) {
        this.permissions = permissions;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
