/*
 * Stores user profiles with Spring's JdbcTemplate and two row mappers: FULL parses the JSON
 * content, LIGHT builds a profile from the plain columns, and both then set lastActive from its
 * column. Searches build their SQL from optional filters, with every value passed as a placeholder
 * argument, and add the sort and paging clauses last. Profile updates rewrite the columns and JSON
 * but leave the last active time and the failed-login columns to their own update methods.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.repository.UserProfileRepository;
import com.torrotro.xlrelease.views.users.UserFilters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import scala.Option;

/**
 * A profile is a row of XLR_USER_PROFILES: the profile as JSON, with columns for what the searches
 * filter on. The LAST_ACTIVE column is where the last active time is kept: it is written on create
 * and by the last-active updates only, and set on every profile read.
 */
@Repository
@IsTransactional
public class SqlUserProfileRepository implements UserProfileRepository {
    private static final String FULL_COLUMNS = "CONTENT, LAST_ACTIVE";
    /**
     * The light columns are enough for LIGHT, which skips parsing JSON.
     */
    private static final String LIGHT_COLUMNS = "USERNAME, EMAIL, FULL_NAME, LOGIN_ALLOWED, TENANT_ID, LAST_ACTIVE";

    private static final RowMapper<UserProfile> FULL = (rs, row) -> withLastActive(CiJsonStorage.fromJson(rs.getString("CONTENT"), null), rs);

    /**
     * Maps sortable property names to columns, so only these columns ever reach the ORDER BY text;
     * username sorts by USER_ID.
     */
    private static final Map<String, String> SORT_COLUMNS = Map.of("username", "USER_ID", "email", "EMAIL", "fullName", "FULL_NAME",
            "loginAllowed", "LOGIN_ALLOWED", "lastActive", "LAST_ACTIVE");

    private static final RowMapper<UserProfile> LIGHT = (rs, row) -> {
        // The profile is built from the columns alone, with null as the fifth argument, then given
        // its tenant and last active time.
        UserProfile profile = new UserProfile(rs.getString("USERNAME"), rs.getString("EMAIL"), rs.getString("FULL_NAME"), rs.getBoolean("LOGIN_ALLOWED"), null);
        profile.setTenantId(rs.getString("TENANT_ID"));
        return withLastActive(profile, rs);
    };

    private final JdbcTemplate jdbcTemplate;

    public SqlUserProfileRepository(JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    @Override
    public Option<UserProfile> findById(String canonicalId) {
        return findOne("SELECT " + FULL_COLUMNS + " FROM XLR_USER_PROFILES WHERE USER_ID = ?", canonicalId);
    }

    @Override
    public Option<UserProfile> findByIdBypassCache(String canonicalId) {
        // Runs the same query as findById.
        return findById(canonicalId);
    }

    @Override
    public Option<UserProfile> findByUsernameForUpdate(String canonicalId) {
        // FOR UPDATE locks the matched row until the surrounding transaction ends.
        return findOne("SELECT " + FULL_COLUMNS + " FROM XLR_USER_PROFILES WHERE USER_ID = ? FOR UPDATE", canonicalId);
    }

    @Override
    public boolean exists(String canonicalId) {
        return count("SELECT COUNT(*) FROM XLR_USER_PROFILES WHERE USER_ID = ?", canonicalId) > 0;
    }

    @Override
    public List<UserProfile> findAll(Boolean fullProfile) {
        // A null flag counts as false and gives light profiles.
        boolean full = Boolean.TRUE.equals(fullProfile);
        return jdbcTemplate.query("SELECT " + (full ? FULL_COLUMNS : LIGHT_COLUMNS) + " FROM XLR_USER_PROFILES ORDER BY USER_ID", full ? FULL : LIGHT);
    }

    @Override
    public int countUserWithLoginAllowed() {
        // Counts only profiles allowed to log in that have a last active time, so a profile never
        // recorded as active is left out.
        return count("SELECT COUNT(*) FROM XLR_USER_PROFILES WHERE LOGIN_ALLOWED = ? AND LAST_ACTIVE IS NOT NULL", true);
    }

    @Override
    public List<UserProfile> customSearch(String email, String fullName, Boolean loginAllowed, Date lastActiveAfter, Date lastActiveBefore, Option<Long> page, Option<Long> resultsPerPage) {
        // WHERE 1 = 1 lets each optional filter start with AND; with no filters set, all profiles
        // match.
        StringBuilder sql = new StringBuilder("SELECT " + FULL_COLUMNS + " FROM XLR_USER_PROFILES WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        if (email != null) {
            // Both the column and the pattern from containing are lower-cased, so the match
            // ignores case.
            sql.append(" AND LOWER(EMAIL) LIKE ? ESCAPE '!'");
            args.add(containing(email));
        }
        if (fullName != null) {
            sql.append(" AND LOWER(FULL_NAME) LIKE ? ESCAPE '!'");
            args.add(containing(fullName));
        }
        if (loginAllowed != null) {
            sql.append(" AND LOGIN_ALLOWED = ?");
            args.add(loginAllowed);
        }
        if (lastActiveAfter != null) {
            sql.append(" AND LAST_ACTIVE > ?");
            args.add(timestamp(lastActiveAfter));
        }
        if (lastActiveBefore != null) {
            sql.append(" AND LAST_ACTIVE < ?");
            args.add(timestamp(lastActiveBefore));
        }
        sql.append(" ORDER BY USER_ID");
        // Pages are counted from 0, and the offset is size times page: 20 per page on page 2 gives
        // LIMIT 20 OFFSET 40. Without resultsPerPage no limit is added and page is ignored.
        if (resultsPerPage.isDefined()) {
            long size = resultsPerPage.get();
            sql.append(" LIMIT ? OFFSET ?");
            args.add(size);
            args.add(size * (page.isDefined() ? page.get() : 0L));
        }
        return jdbcTemplate.query(sql.toString(), FULL, args.toArray());
    }

    @Override
    public Page<UserProfile> searchUserProfiles(UserFilters filters, Pageable pageable) {
        // One FROM and WHERE text and one argument list serve both the count query and the page
        // query.
        StringBuilder where = new StringBuilder(" FROM XLR_USER_PROFILES WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        if (filters.getUsername() != null) {
            where.append(" AND USER_ID LIKE ? ESCAPE '!'");
            args.add(containing(filters.getUsername()));
        }
        if (filters.getEmail() != null) {
            where.append(" AND LOWER(EMAIL) LIKE ? ESCAPE '!'");
            args.add(containing(filters.getEmail()));
        }
        if (filters.getFullName() != null) {
            where.append(" AND LOWER(FULL_NAME) LIKE ? ESCAPE '!'");
            args.add(containing(filters.getFullName()));
        }
        if (filters.getLoginAllowed() != null) {
            where.append(" AND LOGIN_ALLOWED = ?");
            args.add(filters.getLoginAllowed());
        }
        // Runs before the paging arguments are appended, so it gets only the filter arguments and
        // counts every matching row, not just one page.
        int total = jdbcTemplate.queryForObject("SELECT COUNT(*)" + where, Integer.class, args.toArray());

        StringBuilder sql = new StringBuilder("SELECT " + FULL_COLUMNS).append(where).append(" ORDER BY ");
        // Each sort order adds its column and direction in turn, and an unknown property fails
        // Checks.checkArgument. USER_ID closes the clause as the last key, which also takes up the
        // trailing comma. Sorting by lastActive descending gives ORDER BY LAST_ACTIVE DESC,
        // USER_ID, and no sort gives ORDER BY USER_ID.
        for (Sort.Order order : pageable.getSort()) {
            String column = SORT_COLUMNS.get(order.getProperty());
            Checks.checkArgument(column != null, "Cannot sort users by '%s'", order.getProperty());
            sql.append(column).append(order.isAscending() ? " ASC, " : " DESC, ");
        }
        sql.append("USER_ID");
        // An unpaged request returns every matching row.
        if (pageable.isPaged()) {
            sql.append(" LIMIT ? OFFSET ?");
            args.add(pageable.getPageSize());
            args.add(pageable.getOffset());
        }
        return new PageImpl<>(jdbcTemplate.query(sql.toString(), FULL, args.toArray()), pageable, total);
    }

    @Override
    public void create(UserProfile profile) {
        // A new profile starts with no failed logins and is unlocked, and its last active time
        // comes from the profile itself.
        jdbcTemplate.update("INSERT INTO XLR_USER_PROFILES (USER_ID, USERNAME, EMAIL, FULL_NAME, TENANT_ID, LOGIN_ALLOWED, LAST_ACTIVE, FAILED_LOGIN_ATTEMPTS, ACCOUNT_LOCKED, CONTENT)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                profile.getCanonicalId(), profile.getName(), profile.getEmail(), profile.getFullName(), profile.getTenantId(), profile.isLoginAllowed(),
                timestamp(profile.getLastActive()), 0, false, CiJsonStorage.toJson(profile));
    }

    @Override
    public void update(List<UserProfile> profiles) {
        for (UserProfile profile : profiles) {
            // LAST_ACTIVE and the failed-login columns are left as they are.
            int updated = jdbcTemplate.update("UPDATE XLR_USER_PROFILES SET USERNAME = ?, EMAIL = ?, FULL_NAME = ?, TENANT_ID = ?, LOGIN_ALLOWED = ?, CONTENT = ? WHERE USER_ID = ?",
                    profile.getName(), profile.getEmail(), profile.getFullName(), profile.getTenantId(), profile.isLoginAllowed(), CiJsonStorage.toJson(profile),
                    profile.getCanonicalId());
            // A profile with no row fails with NotFoundException, and the profiles before it in
            // the list have already been updated by then.
            if (updated == 0) {
                throw new NotFoundException("User profile %s not found", profile.getCanonicalId());
            }
        }
    }

    @Override
    public void delete(String canonicalId) {
        jdbcTemplate.update("DELETE FROM XLR_USER_PROFILES WHERE USER_ID = ?", canonicalId);
    }

    @Override
    public boolean updateLastActive(String canonicalId, Date lastActive, Boolean cacheEvict) {
        // Returns true when a row with this id was updated.
        return jdbcTemplate.update("UPDATE XLR_USER_PROFILES SET LAST_ACTIVE = ? WHERE USER_ID = ?", timestamp(lastActive), canonicalId) > 0;
    }

    @Override
    public int updateLastActiveBatch(Map<String, Date> lastActiveById) {
        int updated = 0;
        for (Map.Entry<String, Date> entry : lastActiveById.entrySet()) {
            // Ids with no profile add 0, so the total can be below the map's size.
            updated += jdbcTemplate.update("UPDATE XLR_USER_PROFILES SET LAST_ACTIVE = ? WHERE USER_ID = ?", timestamp(entry.getValue()), entry.getKey());
        }
        return updated;
    }

    @Override
    public int updateFailedLoginAttempt(String canonicalId, int newCount, Boolean newLocked, Date lastFailedAttemptAt, Boolean cacheEvict) {
        // A null lock flag leaves ACCOUNT_LOCKED unchanged and writes only the count and the time.
        if (newLocked == null) {
            return jdbcTemplate.update("UPDATE XLR_USER_PROFILES SET FAILED_LOGIN_ATTEMPTS = ?, LAST_FAILED_LOGIN = ? WHERE USER_ID = ?",
                    newCount, timestamp(lastFailedAttemptAt), canonicalId);
        }
        return jdbcTemplate.update("UPDATE XLR_USER_PROFILES SET FAILED_LOGIN_ATTEMPTS = ?, ACCOUNT_LOCKED = ?, LAST_FAILED_LOGIN = ? WHERE USER_ID = ?",
                newCount, newLocked, timestamp(lastFailedAttemptAt), canonicalId);
    }

    @Override
    public Option<FailedLogins> findFailedLogins(String canonicalId) {
        List<FailedLogins> found = jdbcTemplate.query("SELECT FAILED_LOGIN_ATTEMPTS, ACCOUNT_LOCKED, LAST_FAILED_LOGIN FROM XLR_USER_PROFILES WHERE USER_ID = ?",
                (rs, row) -> {
                    Timestamp lastFailed = rs.getTimestamp("LAST_FAILED_LOGIN");
                    // A null LAST_FAILED_LOGIN gives a null date instead of failing.
                    return new FailedLogins(rs.getInt("FAILED_LOGIN_ATTEMPTS"), rs.getBoolean("ACCOUNT_LOCKED"), lastFailed == null ? null : new Date(lastFailed.getTime()));
                }, canonicalId);
        // No row gives None.
        return found.isEmpty() ? Option.empty() : Option.apply(found.get(0));
    }

    private Option<UserProfile> findOne(String sql, String canonicalId) {
        List<UserProfile> profiles = jdbcTemplate.query(sql, FULL, canonicalId);
        // The first row is used, and no row gives None.
        return profiles.isEmpty() ? Option.empty() : Option.apply(profiles.get(0));
    }

    private int count(String sql, Object arg) {
        Integer count = jdbcTemplate.queryForObject(sql, Integer.class, arg);
        return count == null ? 0 : count;
    }

    private static UserProfile withLastActive(UserProfile profile, ResultSet rs) throws SQLException {
        Timestamp lastActive = rs.getTimestamp("LAST_ACTIVE");
        // The column's value, as a Date or as null when the column is empty, overrides whatever
        // lastActive the JSON held.
        profile.setProperty("lastActive", lastActive == null ? null : new Date(lastActive.getTime()));
        return profile;
    }

    /** The LIKE pattern of values containing the text, ignoring case; '!' escapes the wildcards. */
    private static String containing(String text) {
        // The exclamation mark is escaped first so the escapes added for % and _ are not doubled:
        // 50%_off! becomes %50!%!_off!!%.
        return "%" + text.toLowerCase(Locale.ROOT).replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
    }

    private static Timestamp timestamp(Date date) {
        // A null date becomes SQL NULL.
        return date == null ? null : new Timestamp(date.getTime());
    }
}
