/*
 * Stand-in for the maker's role storage, which cannot be had here: the roles and their principals
 * in the tables of db/xlr-security.sql.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional(transactionManager = "xlrRepositoryTransactionManager")
public class SqlRoleService implements RoleService {
    private final JdbcTemplate jdbcTemplate;

    public SqlRoleService(JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    @Override
    public List<Role> getRoles() {
        return query("");
    }

    @Override
    public List<Role> getRolesFor(Authentication authentication) {
        if (authentication == null || !authentication.isAuthenticated() || authentication instanceof AnonymousAuthenticationToken) {
            return new ArrayList<>();
        }
        Collection<String> principals = new TreeSet<>();
        principals.add(authentication.getName().toLowerCase());
        authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).filter(Objects::nonNull).map(String::toLowerCase).forEach(principals::add);
        String placeholders = String.join(", ", Collections.nCopies(principals.size(), "?"));
        return query("WHERE r.ROLE_ID IN (SELECT ROLE_ID FROM XLR_ROLE_PRINCIPALS WHERE LOWER(PRINCIPAL_NAME) IN (" + placeholders + "))", principals.toArray());
    }

    @Override
    public Role getRoleForRoleName(String roleName) {
        return single(query("WHERE LOWER(r.ROLE_NAME) = LOWER(?)", roleName), "Role '%s' not found", roleName);
    }

    @Override
    public Role getRoleForRoleId(String roleId) {
        return single(query("WHERE r.ROLE_ID = ?", roleId), "Role with id '%s' not found", roleId);
    }

    @Override
    public void createOrUpdateRole(Role role) {
        Checks.checkArgument(role.getId() != null && !role.getId().isBlank(), "A role needs an id");
        Checks.checkArgument(role.getName() != null && !role.getName().isBlank(), "A role needs a name");
        String name = role.getName().trim();
        List<String> namesakes = jdbcTemplate.queryForList("SELECT ROLE_ID FROM XLR_ROLES WHERE LOWER(ROLE_NAME) = LOWER(?) AND ROLE_ID <> ?",
                String.class, name, role.getId());
        Checks.checkArgument(namesakes.isEmpty(), "Role '%s' already exists", name);

        if (jdbcTemplate.update("UPDATE XLR_ROLES SET ROLE_NAME = ? WHERE ROLE_ID = ?", name, role.getId()) == 0) {
            jdbcTemplate.update("INSERT INTO XLR_ROLES (ROLE_ID, ROLE_NAME) VALUES (?, ?)", role.getId(), name);
        }
        jdbcTemplate.update("DELETE FROM XLR_ROLE_PRINCIPALS WHERE ROLE_ID = ?", role.getId());
        // A principal given twice, in any case, is stored once.
        Map<String, String> principals = new LinkedHashMap<>();
        if (role.getPrincipals() != null) {
            role.getPrincipals().stream().filter(Objects::nonNull).map(String::trim).filter(principal -> !principal.isEmpty())
                    .forEach(principal -> principals.putIfAbsent(principal.toLowerCase(), principal));
        }
        principals.values().forEach(principal -> jdbcTemplate.update("INSERT INTO XLR_ROLE_PRINCIPALS (ROLE_ID, PRINCIPAL_NAME) VALUES (?, ?)", role.getId(), principal));
    }

    @Override
    public void deleteById(String roleId) {
        jdbcTemplate.update("DELETE FROM XLR_ROLE_PERMISSIONS WHERE ROLE_ID = ?", roleId);
        jdbcTemplate.update("DELETE FROM XLR_ROLE_PRINCIPALS WHERE ROLE_ID = ?", roleId);
        jdbcTemplate.update("DELETE FROM XLR_ROLES WHERE ROLE_ID = ?", roleId);
    }

    private static Role single(List<Role> roles, String notFoundFormat, String key) {
        if (roles.isEmpty()) {
            throw new NotFoundException(notFoundFormat, key);
        }
        return roles.get(0);
    }

    /** The roles that the condition selects, with their principals, both by name ignoring case. */
    private List<Role> query(String condition, Object... args) {
        Map<String, Role> roles = new LinkedHashMap<>();
        jdbcTemplate.query("SELECT r.ROLE_ID, r.ROLE_NAME, p.PRINCIPAL_NAME FROM XLR_ROLES r"
                + " LEFT JOIN XLR_ROLE_PRINCIPALS p ON p.ROLE_ID = r.ROLE_ID " + condition, (RowCallbackHandler) rs -> {
            Role role = roles.get(rs.getString("ROLE_ID"));
            if (role == null) {
                role = new Role(rs.getString("ROLE_ID"), rs.getString("ROLE_NAME"));
                roles.put(role.getId(), role);
            }
            String principal = rs.getString("PRINCIPAL_NAME");
            if (principal != null) {
                role.getPrincipals().add(principal);
            }
        }, args);
        List<Role> result = new ArrayList<>(roles.values());
        result.forEach(role -> role.getPrincipals().sort(String.CASE_INSENSITIVE_ORDER));
        result.sort(Comparator.comparing(Role::getName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }
}
