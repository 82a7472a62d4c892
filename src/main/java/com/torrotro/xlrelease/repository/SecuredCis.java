package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.security.SecuredCi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Where the security (teams) of a container is kept. A container that carries its own security
 * has a row in XLR_SECURED_CIS with its security uid; any other container inherits the security of
 * its nearest parent (by id path) that carries its own.
 */
@Component
public class SecuredCis {
    /**
     * The security uid of a container without security of its own. Security uids come from
     * {@link com.torrotro.xlrelease.repository.sql.Sequences}, which starts at 1, so it differs from
     * all of them.
     */
    private static final int NO_SECURITY_UID = 0;

    private final JdbcTemplate jdbcTemplate;

    public SecuredCis(JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    /** The container itself, with its security uid, or with none when it inherits its security. */
    public SecuredCi getSecuredCi(String containerId) {
        List<Integer> uids = jdbcTemplate.queryForList("SELECT SECURITY_UID FROM XLR_SECURED_CIS WHERE CONTAINER_ID = ?", Integer.class, containerId);
        return new SecuredCi(containerId, uids.isEmpty() ? NO_SECURITY_UID : uids.get(0));
    }

    /**
     * The nearest of the container and its parents that carries its own security; the container
     * itself, without security uid, when none does. Null for a null id.
     */
    public SecuredCi getEffectiveSecuredCi(String containerId) {
        if (containerId == null) {
            return null;
        }
        List<String> path = selfAndParents(containerId);
        String placeholders = String.join(", ", Collections.nCopies(path.size(), "?"));
        List<SecuredCi> secured = jdbcTemplate.query("SELECT CONTAINER_ID, SECURITY_UID FROM XLR_SECURED_CIS WHERE CONTAINER_ID IN (" + placeholders + ")",
                (rs, row) -> new SecuredCi(rs.getString(1), rs.getInt(2)), path.toArray());
        return secured.stream()
                .max((a, b) -> Integer.compare(a.getId().length(), b.getId().length()))
                .orElseGet(() -> new SecuredCi(containerId, NO_SECURITY_UID));
    }

    private static List<String> selfAndParents(String id) {
        List<String> ids = new ArrayList<>();
        for (String current = id; !current.isEmpty(); current = current.contains("/") ? current.substring(0, current.lastIndexOf('/')) : "") {
            ids.add(current);
        }
        return ids;
    }
}
