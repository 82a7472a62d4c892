package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.Metadata;

import java.util.Arrays;

/**
 * Reads the path-like ids of the release server, such as
 * {@code Applications/Folder1/Release1/Phase1/Task1/Task2}: the root, the folders, then a release or
 * template and what it holds. The last segment of an id starts with the type name of what it
 * names ({@code Folder}, {@code Release}, {@code Phase}, {@code Task}...). Pure string functions:
 * nothing is looked up.
 */
public final class Ids {
    public static final String ROOT_FOLDER_ID = Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName();
    /** Where the shared configurations of the server live. */
    public static final String CUSTOM_CONFIGURATION_ROOT = Metadata.ConfigurationItemRoot.CONFIGURATION.getRootNodeName() + "/Custom";

    private static final String SEPARATOR = "/";
    private static final String FOLDER = "Folder";
    private static final String RELEASE = "Release";
    private static final String PHASE = "Phase";
    private static final String TASK = "Task";

    private Ids() {
    }

    /** Null, empty or blank. */
    public static boolean isNullId(String id) {
        return id == null || id.isBlank();
    }

    /** The id without surrounding blanks and slashes. */
    public static String normalizeId(String id) {
        if (id == null) {
            return null;
        }
        String normalized = id.trim();
        while (normalized.startsWith(SEPARATOR)) {
            normalized = normalized.substring(1);
        }
        while (normalized.endsWith(SEPARATOR)) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** The id without its last segment; null for an id of one segment. */
    public static String getParentId(String id) {
        if (isNullId(id)) {
            return null;
        }
        String normalized = normalizeId(id);
        int lastSeparator = normalized.lastIndexOf(SEPARATOR);
        return lastSeparator < 0 ? null : normalized.substring(0, lastSeparator);
    }

    /** The last segment of the id; null for a null id. */
    public static String getName(String id) {
        if (id == null) {
            return null;
        }
        String normalized = normalizeId(id);
        return normalized.substring(normalized.lastIndexOf(SEPARATOR) + 1);
    }

    public static boolean isRoot(String id) {
        return !isNullId(id) && ROOT_FOLDER_ID.equals(normalizeId(id));
    }

    /** A folder below the root: the root followed by folder segments only. */
    public static boolean isFolderId(String id) {
        if (isNullId(id)) {
            return false;
        }
        String[] segments = segments(id);
        if (segments.length < 2 || !ROOT_FOLDER_ID.equals(segments[0])) {
            return false;
        }
        for (int i = 1; i < segments.length; i++) {
            if (!segments[i].startsWith(FOLDER)) {
                return false;
            }
        }
        return true;
    }

    /** A release or template: in the root or in a folder. */
    public static boolean isReleaseId(String id) {
        if (isNullId(id) || !getName(id).startsWith(RELEASE)) {
            return false;
        }
        String parentId = getParentId(id);
        return parentId == null || isRoot(parentId) || isFolderId(parentId);
    }

    public static boolean isPhaseId(String id) {
        return !isNullId(id) && getName(id).startsWith(PHASE) && isReleaseId(getParentId(id));
    }

    /** A task of a phase, or of a task group at any depth. */
    public static boolean isTaskId(String id) {
        if (isNullId(id) || !getName(id).startsWith(TASK)) {
            return false;
        }
        String parentId = getParentId(id);
        return isPhaseId(parentId) || isTaskId(parentId);
    }

    /**
     * The id of the release or template that the id is, or is inside of.
     *
     * @throws IllegalArgumentException when the id has no release segment
     */
    public static String releaseIdFrom(String ciId) {
        String[] segments = isNullId(ciId) ? new String[0] : segments(ciId);
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].startsWith(RELEASE)) {
                return String.join(SEPARATOR, Arrays.copyOfRange(segments, 0, i + 1));
            }
        }
        throw new IllegalArgumentException(String.format("'%s' is not the id of a release or of something in a release", ciId));
    }

    /** What follows the release segment, e.g. {@code Phase1/Task2}; empty for the release itself. */
    public static String getReleaselessChildId(String id) {
        String releaseId = releaseIdFrom(id);
        String normalized = normalizeId(id);
        return normalized.length() == releaseId.length() ? "" : normalized.substring(releaseId.length() + 1);
    }

    /** The folder the id is in, or is: the root followed by the folder segments that lead the id; the root when there is none. */
    public static String findFolderId(String id) {
        if (isNullId(id)) {
            return ROOT_FOLDER_ID;
        }
        String[] segments = segments(id);
        if (!ROOT_FOLDER_ID.equals(segments[0])) {
            return ROOT_FOLDER_ID;
        }
        int folders = 1;
        while (folders < segments.length && segments[folders].startsWith(FOLDER)) {
            folders++;
        }
        return String.join(SEPARATOR, Arrays.copyOfRange(segments, 0, folders));
    }

    /** In a folder below the root. */
    public static boolean isInFolder(String id) {
        return !isNullId(id) && !isRoot(findFolderId(id));
    }

    /** Directly in the root, not in a folder. */
    public static boolean isInRootFolder(String id) {
        return !isNullId(id) && isRoot(findFolderId(id));
    }

    private static String[] segments(String id) {
        return normalizeId(id).split(SEPARATOR);
    }
}
