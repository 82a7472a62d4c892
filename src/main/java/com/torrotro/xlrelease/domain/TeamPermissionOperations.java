package com.torrotro.xlrelease.domain;

/**
 * Questions about what a team is for.
 */
public interface TeamPermissionOperations {
    /** Whether the team is the "Folder Owner" team of its folder. */
    static boolean isFolderOwnerTeam(Team team) {
        return team != null && Team.FOLDER_OWNER_TEAM.equals(team.getTeamName());
    }
}
