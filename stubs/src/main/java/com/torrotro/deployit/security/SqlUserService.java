// Stand-in for the maker's internal user store, which cannot be had here: the users in XLR_USERS.
package com.torrotro.deployit.security;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.authentication.UserAlreadyExistsException;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A user is a row keyed by the lower-cased name, with the name as given and the encoded password.
 * The built-in admin is stored on first use with the admin password of the server configuration.
 */
@Service
@Transactional(transactionManager = "xlrRepositoryTransactionManager")
public class SqlUserService implements UserService, UserDetailsService {
    private static final String ADMIN = "admin";

    private final JdbcTemplate jdbcTemplate;
    private final PasswordEncoder passwordEncoder;

    public SqlUserService(JdbcTemplate xlrRepositoryJdbcTemplate, PasswordEncoder passwordEncoder) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    public void create(String username, String password) {
        Checks.checkArgument(username != null && !username.isBlank(), "User name cannot be empty.");
        Checks.checkArgument(password != null && !password.isEmpty(), "Password cannot be empty.");
        if (exists(username)) {
            throw new UserAlreadyExistsException(username);
        }
        try {
            jdbcTemplate.update("INSERT INTO XLR_USERS (USER_ID, USERNAME, PASSWORD) VALUES (?, ?, ?)", id(username), username, passwordEncoder.encode(password));
        } catch (DuplicateKeyException e) {
            throw new UserAlreadyExistsException(username);
        }
    }

    @Override
    public void modifyPassword(String username, String newPassword) {
        Checks.checkArgument(newPassword != null && !newPassword.isEmpty(), "Password cannot be empty.");
        ensureAdmin(username);
        if (jdbcTemplate.update("UPDATE XLR_USERS SET PASSWORD = ? WHERE USER_ID = ?", passwordEncoder.encode(newPassword), id(username)) == 0) {
            throw new NotFoundException("User '%s' not found", username);
        }
    }

    @Override
    public void modifyPassword(String username, String newPassword, String currentPassword) {
        String stored = storedPassword(username);
        if (stored == null) {
            throw new NotFoundException("User '%s' not found", username);
        }
        if (currentPassword == null || !passwordEncoder.matches(currentPassword, stored)) {
            throw new IllegalArgumentException("The current password is not correct.");
        }
        modifyPassword(username, newPassword);
    }

    @Override
    public void delete(String username) {
        jdbcTemplate.update("DELETE FROM XLR_USERS WHERE USER_ID = ?", id(username));
    }

    @Override
    public boolean exists(String username) {
        return storedPassword(username) != null;
    }

    @Override
    public List<String> listUsernames() {
        ensureAdmin(ADMIN);
        return jdbcTemplate.queryForList("SELECT USERNAME FROM XLR_USERS ORDER BY USER_ID", String.class);
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        ensureAdmin(username);
        List<UserDetails> users = jdbcTemplate.query("SELECT USERNAME, PASSWORD FROM XLR_USERS WHERE USER_ID = ?",
                (rs, row) -> User.withUsername(rs.getString("USERNAME")).password(rs.getString("PASSWORD")).authorities(Collections.emptyList()).build(),
                id(username));
        if (users.isEmpty()) {
            throw new UsernameNotFoundException("User '" + username + "' not found");
        }
        return users.get(0);
    }

    private String storedPassword(String username) {
        ensureAdmin(username);
        List<String> passwords = jdbcTemplate.queryForList("SELECT PASSWORD FROM XLR_USERS WHERE USER_ID = ?", String.class, id(username));
        return passwords.isEmpty() ? null : passwords.get(0);
    }

    private void ensureAdmin(String username) {
        if (username == null || !ADMIN.equals(id(username))) {
            return;
        }
        ServerConfiguration configuration = ServerConfiguration.getInstance();
        String adminPassword = configuration == null ? null : configuration.getAdminPassword();
        Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_USERS WHERE USER_ID = ?", Integer.class, ADMIN);
        if (count != null && count == 0 && adminPassword != null && !adminPassword.isEmpty()) {
            try {
                jdbcTemplate.update("INSERT INTO XLR_USERS (USER_ID, USERNAME, PASSWORD) VALUES (?, ?, ?)", ADMIN, ADMIN, passwordEncoder.encode(adminPassword));
            } catch (DuplicateKeyException e) {
                // stored meanwhile by a concurrent first use
            }
        }
    }

    private static String id(String username) {
        return username.toLowerCase(Locale.ROOT);
    }
}
