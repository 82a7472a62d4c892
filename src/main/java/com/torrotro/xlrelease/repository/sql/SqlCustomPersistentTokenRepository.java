/*
 * Stores Spring Security remember-me tokens as rows of a SQL table through a JdbcTemplate, one row
 * per series. A token is inserted once, its value and last-used time are rewritten by series, it
 * is read back by series, and all rows of a user are deleted together. Dates become
 * java.sql.Timestamp values on the way in and Date values on the way out.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.repository.CustomPersistentTokenRepository;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;
import org.springframework.stereotype.Repository;

/**
 * The remember-me tokens in XLR_PERSISTENT_LOGINS, one row per series.
 */
@Repository
public class SqlCustomPersistentTokenRepository implements CustomPersistentTokenRepository {
    private final JdbcTemplate jdbcTemplate;

    public SqlCustomPersistentTokenRepository(JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    @Override
    public void createNewToken(PersistentRememberMeToken token) {
        // The token must carry a date, because its millisecond time is read directly to build the
        // LAST_USED timestamp.
        jdbcTemplate.update("INSERT INTO XLR_PERSISTENT_LOGINS (SERIES, USERNAME, TOKEN, LAST_USED) VALUES (?, ?, ?, ?)",
                token.getSeries(), token.getUsername(), token.getTokenValue(), new Timestamp(token.getDate().getTime()));
    }

    @Override
    public void updateToken(String series, String tokenValue, Date lastUsed) {
        // An unknown series updates zero rows, and this is not reported to the caller.
        jdbcTemplate.update("UPDATE XLR_PERSISTENT_LOGINS SET TOKEN = ?, LAST_USED = ? WHERE SERIES = ?", tokenValue, new Timestamp(lastUsed.getTime()), series);
    }

    /** Null when there is no token of the series. */
    @Override
    public PersistentRememberMeToken getTokenForSeries(String seriesId) {
        // Columns are read by position in the order username, series, token, last-used. LAST_USED
        // must be non-null for a row to map, since getTime is called on it.
        List<PersistentRememberMeToken> tokens = jdbcTemplate.query("SELECT USERNAME, SERIES, TOKEN, LAST_USED FROM XLR_PERSISTENT_LOGINS WHERE SERIES = ?",
                (rs, row) -> new PersistentRememberMeToken(rs.getString(1), rs.getString(2), rs.getString(3), new Date(rs.getTimestamp(4).getTime())), seriesId);
        // If several rows share a series, only the first returned row is used.
        return tokens.isEmpty() ? null : tokens.get(0);
    }

    @Override
    public void removeUserTokens(String username) {
        // Removes every series of the user at once. A user with no rows is not an error.
        jdbcTemplate.update("DELETE FROM XLR_PERSISTENT_LOGINS WHERE USERNAME = ?", username);
    }
}
