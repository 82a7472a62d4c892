/*
 * Stand-in for the maker's security role, which cannot be had here: a global role, its id and name,
 * and the principals (user and group names) that hold it.
 */
package com.torrotro.deployit.security;

import java.util.ArrayList;
import java.util.List;

public class Role {
    private final String id;
    private final String name;
    private List<String> principals = new ArrayList<>();

    public Role(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getPrincipals() {
        return principals;
    }

    public void setPrincipals(List<String> principals) {
        this.principals = principals;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
