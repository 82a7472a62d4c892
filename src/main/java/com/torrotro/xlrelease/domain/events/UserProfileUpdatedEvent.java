/*
 * An event that wraps a UserProfile reference, passed to the constructor and read through
 * profile().
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.UserProfile;

public class UserProfileUpdatedEvent extends XLReleaseEvent {
    private final UserProfile profile;

    public UserProfileUpdatedEvent(UserProfile profile) {
        this.profile = profile;
    }

    public UserProfile profile() {
        return profile;
    }
}
