/*
 * An event with a single final UserProfile field; two such events are equal when their profiles
 * are equal.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.UserProfile;

public class UserProfileDeletedEvent extends XLReleaseEvent {
    private final UserProfile profile;

    public UserProfileDeletedEvent(UserProfile profile) {
        this.profile = profile;
    }

    public UserProfile profile() {
        return profile;
    }
}
