package com.torrotro.xlrelease.service;

import java.util.List;

public interface TeamLimitEnforcer {
    /**
     * Counts are passed as strings.
     */
    void enforceLimitForTeamCreation(String existingTeamCount, String newCount);
    void enforceLimitForTeamOperations(String newCount, List<TeamUpdateOperation> updateOperations);
}
