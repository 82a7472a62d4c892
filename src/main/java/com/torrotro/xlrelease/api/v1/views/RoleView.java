/*
 * A global role of the public API with its id, name, principals and permission names. The
 * collections start empty, but the setters store whatever they get, null included. toString joins
 * all four fields.
 */
package com.torrotro.xlrelease.api.v1.views;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A global role of the public API: its id, name, principals and global permissions.
 */
public class RoleView {
    private String id;
    private String name;
    private List<PrincipalView> principals = new ArrayList<>();
    /**
     * A set, so a permission given twice is kept only once.
     */
    private Set<String> permissions = new HashSet<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PrincipalView> getPrincipals() {
        return principals;
    }

    public void setPrincipals(List<PrincipalView> principals) {
        this.principals = principals;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public String toString() {
        // Each principal prints through PrincipalView.toString, so it shows as its username only.
        return "RoleView{id=" + id + ", name=" + name + ", principals=" + principals + ", permissions=" + permissions + "}";
    }
}
