package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * The two forms of an id. Internally an id is a path below its root, such as
 * {@code Applications/Folder1/Release1/Phase2}; the UI and the REST paths use the view form, the
 * segments below the root joined by dashes: {@code Folder1-Release1-Phase2}.
 */
public enum IdType {
    /** Folders, releases, templates and what they hold, below {@code Applications}. */
    DOMAIN(Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName()),
    /** Shared configurations and settings, below {@code Configuration}. */
    CONFIGURATION(Metadata.ConfigurationItemRoot.CONFIGURATION.getRootNodeName());

    private static final String SEPARATOR = "/";
    private static final String VIEW_SEPARATOR = "-";

    private final String root;

    IdType(String root) {
        this.root = root;
    }

    /** The view form of an internal id; an id outside the root is given back as it is. */
    public String convertToViewId(String internalId) {
        if (internalId == null || !internalId.startsWith(root + SEPARATOR)) {
            return internalId;
        }
        return internalId.substring(root.length() + 1).replace(SEPARATOR, VIEW_SEPARATOR);
    }

    /** The internal form of a view id; an id already in internal form (below the root) is given back as it is. */
    public String convertToInternalId(String viewId) {
        if (viewId == null || viewId.isBlank() || viewId.equals(root) || viewId.startsWith(root + SEPARATOR)) {
            return viewId;
        }
        return root + SEPARATOR + viewId.replace(VIEW_SEPARATOR, SEPARATOR);
    }
}
