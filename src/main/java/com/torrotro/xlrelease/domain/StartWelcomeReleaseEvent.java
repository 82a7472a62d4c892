package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

/**
 * Published when the profile of a new user is created: the sample ("welcome") releases are then
 * started for that user.
 */
public class StartWelcomeReleaseEvent extends XLReleaseEvent {
    private final String welcomeUser;
    private final String fullName;

    public StartWelcomeReleaseEvent(String welcomeUser, String fullName) {
        this.welcomeUser = welcomeUser;
        this.fullName = fullName;
    }

    public String getWelcomeUser() {
        return welcomeUser;
    }

    public String getFullName() {
        return fullName;
    }
}
