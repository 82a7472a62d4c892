package com.torrotro.xlrelease.api.v1.views;

/**
 * A member of a team: a principal (user or group name) or a role name.
 */
public class TeamMemberView {

    public enum MemberType {
        PRINCIPAL, ROLE
    }

    private String name;
    private MemberType type;

    public TeamMemberView() {
    }

    public TeamMemberView(String name, MemberType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MemberType getType() {
        return type;
    }

    public void setType(MemberType type) {
        this.type = type;
    }
}
