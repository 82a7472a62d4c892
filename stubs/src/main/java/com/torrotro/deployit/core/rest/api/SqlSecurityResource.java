/*
 * Stand-in for the maker's security resource, which cannot be had here: keeps the role permissions
 * in the tables of db/xlr-security.sql.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional(transactionManager = "xlrRepositoryTransactionManager")
public class SqlSecurityResource implements SecurityResource {
    private final JdbcTemplate jdbcTemplate;

    public SqlSecurityResource(JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    @Override
    public List<RolePermissions> readRolePermissions(String securityAlias, String rolePattern, Long page, Long resultsPerPage) {
        Map<String, RolePermissions> byRole = new LinkedHashMap<>();
        jdbcTemplate.query("SELECT r.ROLE_ID, r.ROLE_NAME, p.PERMISSION_NAME FROM XLR_ROLE_PERMISSIONS p"
                + " JOIN XLR_ROLES r ON r.ROLE_ID = p.ROLE_ID WHERE p.SECURITY_ALIAS = ?", (RowCallbackHandler) rs -> {
            RolePermissions rolePermissions = byRole.get(rs.getString("ROLE_ID"));
            if (rolePermissions == null) {
                rolePermissions = new RolePermissions(new Role(rs.getString("ROLE_ID"), rs.getString("ROLE_NAME")), new ArrayList<>());
                byRole.put(rolePermissions.getRole().getId(), rolePermissions);
            }
            rolePermissions.getPermissions().add(rs.getString("PERMISSION_NAME"));
        }, securityAlias);

        List<RolePermissions> result = new ArrayList<>(byRole.values());
        if (rolePattern != null) {
            result.removeIf(rolePermissions -> !rolePermissions.getRole().getName().toLowerCase().contains(rolePattern.toLowerCase()));
        }
        result.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getRole().getName(), b.getRole().getName()));
        result.forEach(rolePermissions -> rolePermissions.getPermissions().sort(null));
        if (page != null && resultsPerPage != null) {
            return result.stream().skip(page * resultsPerPage).limit(resultsPerPage).toList();
        }
        return result;
    }

    @Override
    public void writeRolePermissions(String securityAlias, List<RolePermissions> rolePermissions) {
        for (RolePermissions assignment : rolePermissions) {
            String roleId = assignment.getRole().getId();
            if (jdbcTemplate.queryForList("SELECT ROLE_ID FROM XLR_ROLES WHERE ROLE_ID = ?", String.class, roleId).isEmpty()) {
                throw new NotFoundException("Role with id '%s' not found", roleId);
            }
            Set<String> names = assignment.getPermissions() == null ? Set.of() : new LinkedHashSet<>(assignment.getPermissions());
            List<Permission> permissions = new ArrayList<>();
            for (String name : names) {
                Permission permission = Permission.find(name);
                if (permission == null) {
                    throw new PermissionResource.UnknownPermissionException(name);
                }
                permissions.add(permission);
            }
            Collection<Permission> notApplicable = Permissions.isApplicableTo(permissions, securityAlias, false);
            Checks.checkArgument(notApplicable.isEmpty(), "Not applicable permissions found: '%s'",
                    notApplicable.stream().map(Permission::getPermissionName).collect(Collectors.joining(", ")));

            jdbcTemplate.update("DELETE FROM XLR_ROLE_PERMISSIONS WHERE ROLE_ID = ? AND SECURITY_ALIAS = ?", roleId, securityAlias);
            names.forEach(name -> jdbcTemplate.update("INSERT INTO XLR_ROLE_PERMISSIONS (ROLE_ID, SECURITY_ALIAS, PERMISSION_NAME) VALUES (?, ?, ?)",
                    roleId, securityAlias, name));
        }
    }
}
