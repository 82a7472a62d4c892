package com.torrotro.xlrelease.service;

import com.torrotro.deployit.security.UserService;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The internal users, stored with a password in the user repository, as opposed to the users known
 * from an outside directory.
 */
@Service
public class Users {
    private final UserService userService;

    public Users(UserService userService) {
        this.userService = userService;
    }

    public boolean userExistsInRepository(String username) {
        return userService.exists(username);
    }

    public List<String> getRepositoryUsernames() {
        return userService.listUsernames();
    }
}
