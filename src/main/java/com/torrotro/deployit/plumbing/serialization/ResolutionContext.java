package com.torrotro.deployit.plumbing.serialization;

/**
 * Where references to shared configurations are resolved while CIs are read: the folder whose
 * configurations, and those of its parent folders, may be referenced. A null folder id stands
 * for the configurations of the whole server only.
 */
public final class ResolutionContext {
    private final String folderId;

    private ResolutionContext(String folderId) {
        this.folderId = folderId;
    }

    public static ResolutionContext apply(String folderId) {
        return new ResolutionContext(folderId);
    }

    public String folderId() {
        return folderId;
    }
}
