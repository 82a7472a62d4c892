// Stand-in for the maker's internal user store, which cannot be had here: users with a password.
package com.torrotro.deployit.security;

import java.util.List;

/**
 * The internal users: names with an encoded password. Names match ignoring case.
 */
public interface UserService {

    /** @throws com.torrotro.deployit.security.authentication.UserAlreadyExistsException when the name is taken */
    void create(String username, String password);

    void modifyPassword(String username, String newPassword);

    /** @throws IllegalArgumentException when currentPassword is not the user's password */
    void modifyPassword(String username, String newPassword, String currentPassword);

    void delete(String username);

    boolean exists(String username);

    List<String> listUsernames();
}
