package com.torrotro.xlrelease.security;

/**
 * The container (folder, release or template) that holds the teams and permissions of a
 * container, identified by its id and by its security uid.
 */
public class SecuredCi {
    private final String id;
    private final int securityUid;

    public SecuredCi(String id, int securityUid) {
        this.id = id;
        this.securityUid = securityUid;
    }

    public String getId() {
        return id;
    }

    public String getSecurityUid() {
        return String.valueOf(securityUid);
    }
}
