/*
 * Uses SecurityFixture to store one release in each of two folders before every test, with teams
 * on both folders. It then logs users in and checks what PermissionChecker grants and refuses. On
 * FOLDER, "Viewers" holds a direct member, while "Deployers" gets its members through the role of
 * the same name. OTHER_FOLDER's owner team alone holds START_RELEASE. The login is cleared after
 * each test.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.security.SecurityFixture.login;
import static com.torrotro.xlrelease.security.SecurityFixture.team;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_FOLDER_SECURITY;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE_TASK;
import static com.torrotro.xlrelease.security.XLReleasePermissions.START_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_FOLDER;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_RELEASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PermissionCheckerTest {
    private static final String FOLDER = "Applications/Folder1";
    private static final String OTHER_FOLDER = "Applications/Folder2";
    private static final String RELEASE = FOLDER + "/Release1";
    private static final String OTHER_RELEASE = OTHER_FOLDER + "/Release2";

    private final SecurityFixture fixture = new SecurityFixture();
    private final PermissionChecker checker = fixture.checker;

    @BeforeEach
    void storeFoldersWithTeams() {
        fixture.release(RELEASE, false);
        fixture.release(OTHER_RELEASE, false);
        // "carol" is not a direct member of any team, so she reaches the FOLDER "Deployers" team
        // only through this role.
        fixture.role("Deployers", "carol");
        fixture.teams.saveTeamsToPlatform(FOLDER, List.of(
                team(FOLDER, "Viewers", List.of("bob"), List.of(), VIEW_FOLDER, VIEW_RELEASE),
                team(FOLDER, "Deployers", List.of(), List.of("Deployers"), VIEW_RELEASE, EDIT_RELEASE, EDIT_RELEASE_TASK)));
        fixture.teams.saveTeamsToPlatform(OTHER_FOLDER, List.of(team(OTHER_FOLDER, "Folder Owner", List.of("dave"), List.of(), VIEW_FOLDER, VIEW_RELEASE, START_RELEASE)));
    }

    @AfterEach
    void logout() {
        SecurityFixture.logout();
    }

    @Test
    void aTeamGrantsItsPermissionsOnItsFolderAndItsReleasesOnly() {
        login("bob");
        checker.checkViewFolder(FOLDER);
        checker.checkView(RELEASE);
        checker.canViewRelease(FOLDER);
        // A phase id is checked against the teams of the folder holding its release.
        assertTrue(checker.hasPermission(VIEW_RELEASE, RELEASE + "/Phase1"));
        assertThrows(PermissionDeniedException.class, () -> checker.checkEdit(RELEASE));
        assertThrows(PermissionDeniedException.class, () -> checker.checkViewFolder(OTHER_FOLDER));
        assertThrows(PermissionDeniedException.class, () -> checker.checkView(OTHER_RELEASE));
        // A platform-wide permission is not given by any folder team.
        assertThrows(PermissionDeniedException.class, () -> checker.check(PlatformPermissions.EDIT_SECURITY));
        assertFalse(checker.isCurrentUserAdmin());

        login("carol");
        checker.checkEdit(RELEASE);
        checker.context().checkEditTask(RELEASE);
        // The Deployers team has no VIEW_FOLDER, so editing its releases does not let carol view
        // the folder.
        assertThrows(PermissionDeniedException.class, () -> checker.checkViewFolder(FOLDER));
        assertThrows(PermissionDeniedException.class, () -> checker.checkEdit(OTHER_RELEASE));
        // Only RELEASE is kept, because carol holds EDIT_RELEASE there. No release is startable,
        // since START_RELEASE is held only by the OTHER_FOLDER team, to which she does not belong.
        assertEquals(List.of(RELEASE), checker.filterAbortableReleases(List.of(RELEASE, OTHER_RELEASE)));
        assertEquals(List.of(), checker.filterStartableReleases(List.of(RELEASE, OTHER_RELEASE)));

        SecurityFixture.logout();
        // Once logged out, the user counts as not authenticated and even viewing is refused.
        assertTrue(checker.isNotAuthenticated());
        assertThrows(PermissionDeniedException.class, () -> checker.checkView(RELEASE));
    }

    @Test
    void theAdminPassesEverything() {
        // The admin is on no team, yet every check below passes, including creation in a null
        // folder.
        login("admin");
        assertTrue(checker.isCurrentUserAdmin());
        checker.check(PlatformPermissions.ADMIN);
        checker.check(EDIT_FOLDER_SECURITY, OTHER_FOLDER);
        checker.checkEdit(OTHER_RELEASE);
        checker.checkDeleteOwnTeams(FOLDER);
        checker.checkIsAllowedToCreateReleaseInFolder(null, null);
        // Both releases are kept, in the given order.
        assertEquals(List.of(RELEASE, OTHER_RELEASE), checker.filterStartableReleases(List.of(RELEASE, OTHER_RELEASE)));
    }
}
