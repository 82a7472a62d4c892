/*
 * Stand-in for the maker's role DTO, which cannot be had here: a role's id and name as the REST
 * resources send and receive them.
 */
package com.torrotro.deployit.engine.api.security;

public class Role {
    private String id;
    private String name;

    public Role() {
    }

    public Role(String id, String name) {
        this.id = id;
        this.name = name;
    }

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
}
