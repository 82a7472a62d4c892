/*
 * Carries a global role with its principals as user views. It is built either with the
 * two-argument constructor or, when read from JSON, with the no-argument constructor and setters.
 * toRolePrincipals turns it into the domain RolePrincipals, keeping only each principal's user
 * name.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.engine.api.security.RolePrincipals;

import java.util.ArrayList;
import java.util.List;

/**
 * A global role and the users and groups that hold it.
 */
public class RolePrincipalsView {
    private Role role;
    /**
     * Starts empty so a view made without principals converts to a role with no names; a later
     * null from setPrincipals is also treated as empty by toRolePrincipals.
     */
    private List<UserView> principals = new ArrayList<>();

    public RolePrincipalsView() {
    }

    public RolePrincipalsView(Role role, List<UserView> principals) {
        this.role = role;
        this.principals = principals;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public List<UserView> getPrincipals() {
        return principals;
    }

    public void setPrincipals(List<UserView> principals) {
        this.principals = principals;
    }

    /** The role with the user names of its principals. */
    public RolePrincipals toRolePrincipals() {
        List<String> names = principals == null ? new ArrayList<>() : principals.stream().map(UserView::getUsername).toList();
        return new RolePrincipals(role, names);
    }
}
