/*
 * Checks the static helpers of Ids, which read ids as slash-separated paths running from the root
 * segment through folders to a release, a phase and nested tasks. It also checks how IdType turns
 * internal ids into dash-joined view ids and back, and how Page.parse fills in defaults and
 * rejects bad input.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.checks.Checks;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IdsTest {
    private static final String RELEASE = "Applications/Folder1/Folder2/Release1";
    /**
     * Task2 is nested in Task1, so the task id has two task segments after the phase.
     */
    private static final String TASK = RELEASE + "/Phase1/Task1/Task2";

    @Test
    void idsAreReadAsPaths() {
        // The release id is the path up to and including the release segment; an id that is
        // already a release id comes back unchanged.
        assertEquals(RELEASE, Ids.releaseIdFrom(TASK));
        assertEquals(RELEASE, Ids.releaseIdFrom(RELEASE));
        // No root segment is needed: a path starting with the release segment still yields it.
        assertEquals("Release1", Ids.releaseIdFrom("Release1/Phase1"));
        // A path with no release segment throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> Ids.releaseIdFrom("Applications/Folder1"));
        assertEquals("Phase1/Task1/Task2", Ids.getReleaselessChildId(TASK));
        assertEquals(RELEASE + "/Phase1/Task1", Ids.getParentId(TASK));
        // The root has no parent, so null comes back.
        assertNull(Ids.getParentId("Applications"));
        assertEquals("Task2", Ids.getName(TASK));
        // Surrounding spaces and slashes are stripped: " /Release1/ " gives "Release1".
        assertEquals("Release1", Ids.normalizeId(" /Release1/ "));

        // The folder of a task is the path before its release segment.
        assertEquals("Applications/Folder1/Folder2", Ids.findFolderId(TASK));
        // A release directly under the root gets ROOT_FOLDER_ID, and a folder id comes back as
        // itself.
        assertEquals(Ids.ROOT_FOLDER_ID, Ids.findFolderId("Applications/Release1"));
        assertEquals("Applications/Folder1", Ids.findFolderId("Applications/Folder1"));
        assertTrue(Ids.isInFolder(TASK));
        assertTrue(Ids.isInRootFolder("Applications/Release1/Phase1"));
        // A null id gives false rather than an exception.
        assertFalse(Ids.isInRootFolder(null));
    }

    @Test
    void idsAreRecognisedByTheirSegments() {
        assertTrue(Ids.isRoot("Applications"));
        assertTrue(Ids.isFolderId("Applications/Folder1/Folder2"));
        // The root itself and a release id are not folder ids.
        assertFalse(Ids.isFolderId("Applications"));
        assertFalse(Ids.isFolderId(RELEASE));
        assertTrue(Ids.isReleaseId(RELEASE));
        assertTrue(Ids.isReleaseId("Applications/Release1"));
        // A phase id is neither a release id nor a task id; only ids with a task segment after the
        // phase count as task ids.
        assertFalse(Ids.isReleaseId(RELEASE + "/Phase1"));
        assertTrue(Ids.isPhaseId(RELEASE + "/Phase1"));
        assertTrue(Ids.isTaskId(TASK));
        assertFalse(Ids.isTaskId(RELEASE + "/Phase1"));
        // A blank id counts as a null id.
        assertTrue(Ids.isNullId(" "));
    }

    @Test
    void viewIdsJoinTheSegmentsBelowTheRootByDashes() {
        // The root segment is dropped and the rest joined by dashes. Converting back restores the
        // root and the slashes, and an id that is already internal passes through unchanged.
        assertEquals("Folder1-Folder2-Release1", IdType.DOMAIN.convertToViewId(RELEASE));
        assertEquals(RELEASE, IdType.DOMAIN.convertToInternalId("Folder1-Folder2-Release1"));
        assertEquals(RELEASE, IdType.DOMAIN.convertToInternalId(RELEASE));
        // For configurations the dropped root is "Configuration".
        assertEquals("Custom-Configuration1", IdType.CONFIGURATION.convertToViewId("Configuration/Custom/Configuration1"));
        assertEquals("Configuration/Custom/Configuration1", IdType.CONFIGURATION.convertToInternalId("Custom-Configuration1"));
    }

    @Test
    void pagesAreParsedWithDefaults() {
        // Pages count from 0, so page 2 with 20 per page starts at offset 2 × 20 = 40. An empty
        // third argument gives the default depth.
        Page page = Page.parse(Optional.of(2L), Optional.of("20"), Optional.empty());
        assertEquals(40, page.offset());
        assertEquals(Page.DEFAULT_DEPTH(), page.depth());
        assertEquals(0, Page.parse(Optional.empty(), Optional.empty(), Optional.of(3)).page());
        // A negative page number is rejected with IncorrectArgumentException.
        assertThrows(Checks.IncorrectArgumentException.class, () -> Page.parse(Optional.of(-1L), Optional.empty(), Optional.empty()));
    }
}
