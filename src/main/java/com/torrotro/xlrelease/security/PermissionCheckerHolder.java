package com.torrotro.xlrelease.security;

import org.springframework.stereotype.Component;

/**
 * Gives the permission checks to code that Spring does not create (scripts, domain objects). The
 * start sequence depends on this bean, so the checks are in place before any service starts. The
 * permission checker it is to hold is not part of the server yet: until it is, this holder holds
 * nothing.
 */
@Component("permissionCheckerHolder")
public class PermissionCheckerHolder {
}
