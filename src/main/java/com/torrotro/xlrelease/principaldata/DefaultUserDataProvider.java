package com.torrotro.xlrelease.principaldata;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;

/**
 * The provider of the users without an outside directory: it knows no data nor groups of its own,
 * so their profiles keep what was stored locally and the directory providers after it are asked.
 */
class DefaultUserDataProvider implements UserDataProvider {

    @Override
    public UserData getUserData(String username) {
        return UserData.NOT_FOUND;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities(String username) {
        return Collections.emptyList();
    }
}
