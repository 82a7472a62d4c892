package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.views.UserView;

import org.springframework.stereotype.Component;

/**
 * A user name with the full name and email of its profile, when it has one.
 */
@Component
public class UserViewConverter {
    private final UserProfileService userProfileService;

    public UserViewConverter(UserProfileService userProfileService) {
        this.userProfileService = userProfileService;
    }

    public UserView toUserView(String username) {
        UserProfile profile = userProfileService.findByUsername(username);
        return profile == null ? new UserView(username, null) : new UserView(username, profile.getFullName(), profile.getEmail());
    }
}
