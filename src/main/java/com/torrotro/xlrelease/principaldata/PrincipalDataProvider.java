package com.torrotro.xlrelease.principaldata;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * Supplies user details, a group's e-mail address and a user's granted authorities by name, plus
 * an invalidate operation per username.
 */
public interface PrincipalDataProvider {
    UserData getUserData(String username);

    String getGroupEmail(String groupName);

    Collection<? extends GrantedAuthority> getAuthorities(String username);

    void invalidate(String username);
}
