/*
 * Checked exception carrying a group name, whose message reports that the named LDAP group was not
 * found.
 */
package com.torrotro.xlrelease.principaldata.exceptions;

public class GroupEmailNotFoundException extends Exception{
    private String groupName;

    public GroupEmailNotFoundException(final String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String getMessage() {
        return String.format("Ldap group [%s] not found", groupName);
    }
}
