package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.repository.UserProfileRepository;

import java.util.Date;
import java.util.Locale;

import org.springframework.stereotype.Service;

/**
 * Records when a user was last active; a user without a profile is not recorded.
 */
@Service
public class UserLastActiveActorService {
    private final UserProfileRepository userProfileRepository;

    public UserLastActiveActorService(UserProfileRepository userProfileRepository) {
        this.userProfileRepository = userProfileRepository;
    }

    public void updateLastActive(String username) {
        userProfileRepository.updateLastActive(username.toLowerCase(Locale.ROOT), new Date(), true);
    }
}
