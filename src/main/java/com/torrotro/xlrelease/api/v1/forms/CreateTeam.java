/*
 * Holds a new team's name and its principals, role names and permission names as lists. Each list
 * starts empty, and each setter replaces null with a new empty list, so the list getters never
 * return null.
 */
package com.torrotro.xlrelease.api.v1.forms;

import java.util.ArrayList;
import java.util.List;

/**
 * A new team: its name, principals (members), role names and permission names.
 */
public class CreateTeam {
    private String name;
    private List<String> principals = new ArrayList<>();
    private List<String> roles = new ArrayList<>();
    private List<String> permissions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getPrincipals() {
        return principals;
    }

    public void setPrincipals(List<String> principals) {
        // A non-null list is stored by reference, not copied, so later changes the caller makes to
        // it show here.
        this.principals = principals == null ? new ArrayList<>() : principals;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles == null ? new ArrayList<>() : roles;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions == null ? new ArrayList<>() : permissions;
    }
}
