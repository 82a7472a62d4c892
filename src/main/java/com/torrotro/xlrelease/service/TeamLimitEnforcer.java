package com.torrotro.xlrelease.service;

import java.util.List;

public interface TeamLimitEnforcer {
    /**
     * Checks the limits for creating the named team in the container.
     */
    void enforceLimitForTeamCreation(String containerId, String teamName);
    void enforceLimitForTeamOperations(String containerId, List<TeamUpdateOperation> updateOperations);
}
