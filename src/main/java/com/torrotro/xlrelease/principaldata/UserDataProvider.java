package com.torrotro.xlrelease.principaldata;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * Source of a user's details and granted authorities, looked up by username.
 */
public interface UserDataProvider {
    UserData getUserData(String username);
    Collection<? extends GrantedAuthority> getAuthorities(String username);
}
