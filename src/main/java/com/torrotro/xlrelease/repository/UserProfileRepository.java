package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.views.users.UserFilters;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import scala.Option;

/**
 * The user profiles, keyed by canonical id (the user name in lower case). The time a user was last
 * active and the failed logins are kept apart from the rest of the profile: update leaves them as
 * they are, only their own update methods change them. Nothing is cached, so every read goes to the
 * database and the cacheEvict flags have nothing to evict.
 */
public interface UserProfileRepository {

    Option<UserProfile> findById(String canonicalId);

    Option<UserProfile> findByIdBypassCache(String canonicalId);

    /** Reads the profile and locks its row until the end of the running transaction. */
    Option<UserProfile> findByUsernameForUpdate(String canonicalId);

    boolean exists(String canonicalId);

    /**
     * All profiles, by user name. Without fullProfile only the user name, email, full name, whether
     * login is allowed, last active time and tenant are read.
     */
    List<UserProfile> findAll(Boolean fullProfile);

    /** The users who may log in and have been active: the licence seats taken. */
    int countUserWithLoginAllowed();

    /**
     * The profiles matching every criterion given (null = any): email and full name contain the
     * text ignoring case, last active strictly between the dates. By user name; page counts from 0,
     * all results when resultsPerPage is empty.
     */
    List<UserProfile> customSearch(String email, String fullName, Boolean loginAllowed, Date lastActiveAfter, Date lastActiveBefore, Option<Long> page, Option<Long> resultsPerPage);

    /**
     * A page of the profiles matching every filter given (see {@link UserFilters}), in the order of
     * the pageable's sort (properties username, email, fullName, loginAllowed, lastActive), by user
     * name by default.
     */
    Page<UserProfile> searchUserProfiles(UserFilters filters, Pageable pageable);

    void create(UserProfile profile);

    /** @throws com.torrotro.deployit.exception.NotFoundException when one of the profiles is not stored */
    void update(List<UserProfile> profiles);

    void delete(String canonicalId);

    /** @return whether there is a profile with the id */
    boolean updateLastActive(String canonicalId, Date lastActive, Boolean cacheEvict);

    /** @return the number of profiles updated */
    int updateLastActiveBatch(Map<String, Date> lastActiveById);

    /**
     * Records the number of failed logins in a row, when the last one happened and, unless
     * newLocked is null, whether the account is locked.
     *
     * @return the number of profiles updated (0 or 1)
     */
    int updateFailedLoginAttempt(String canonicalId, int newCount, Boolean newLocked, Date lastFailedAttemptAt, Boolean cacheEvict);

    /** What {@link #updateFailedLoginAttempt} records; empty when there is no profile with the id. */
    Option<FailedLogins> findFailedLogins(String canonicalId);

    record FailedLogins(int count, boolean locked, Date lastFailedAt) {
    }
}
