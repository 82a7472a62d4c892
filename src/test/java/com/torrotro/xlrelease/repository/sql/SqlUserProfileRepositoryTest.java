/*
 * Tests SqlUserProfileRepository over its own configuration database. It covers storing and
 * reading a profile under a lower-cased id, updating and deleting it, and the lighter findAll. It
 * also covers the last-active time and the failed-login columns, which are written by their own
 * methods and survive a full profile update. Finally it covers customSearch with its text, login,
 * date and paging filters.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.UserProfile;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import scala.Option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlUserProfileRepositoryTest {
    private final JdbcTemplate jdbcTemplate = ConfigurationDatabase.create();
    private final SqlUserProfileRepository repository = new SqlUserProfileRepository(jdbcTemplate);

    @Test
    void aProfileIsStoredUnderItsCanonicalIdReadUpdatedAndDeleted() {
        // The name "Alice" is stored under the id "alice": lookups by "alice" find it, a lookup by
        // "Alice" finds nothing, and getName keeps the given case.
        UserProfile alice = new UserProfile("Alice", "alice@example.com", "Alice A", true, "ext-1");
        alice.setTenantId("tenant1");
        alice.setTimezone("Europe/Paris");
        repository.create(alice);

        UserProfile read = repository.findById("alice").get();
        assertEquals("Alice", read.getName());
        assertEquals("Europe/Paris", read.getTimezone());
        assertTrue(repository.exists("alice"));
        assertTrue(repository.findById("Alice").isEmpty());
        // The fifth constructor argument comes back as the external id through the for-update read
        // as well.
        assertEquals("ext-1", repository.findByUsernameForUpdate("alice").get().getExternalId());

        read.setEmail("alice@example.org");
        read.setLoginAllowed(false);
        // update takes a list. A profile that was never created ("bob") makes it throw
        // NotFoundException.
        repository.update(List.of(read));
        assertEquals("alice@example.org", repository.findByIdBypassCache("alice").get().getEmail());
        assertFalse(repository.findById("alice").get().isLoginAllowed());
        assertThrows(NotFoundException.class, () -> repository.update(List.of(new UserProfile("bob"))));

        // findAll(false) fills name, email and tenant but leaves the timezone null, while
        // findAll(true) also loads the timezone.
        UserProfile light = repository.findAll(false).get(0);
        assertEquals("Alice", light.getName());
        assertEquals("alice@example.org", light.getEmail());
        assertEquals("tenant1", light.getTenantId());
        assertNull(light.getTimezone());
        assertEquals("Europe/Paris", repository.findAll(true).get(0).getTimezone());

        repository.delete("alice");
        assertFalse(repository.exists("alice"));
        assertTrue(repository.findById("alice").isEmpty());
    }

    @Test
    void theLastActiveTimeAndTheFailedLoginsAreKeptApartFromTheProfile() {
        UserProfile alice = create("alice", true);
        create("bob", true);
        create("carol", false);
        // The count is 0 while no user has a last-active time, and 2 once all three have one, of
        // whom two allow login. So it counts only users that have both.
        assertEquals(0, repository.countUserWithLoginAllowed());

        Date now = new Date(1_700_000_000_000L);
        assertTrue(repository.updateLastActive("alice", now, true));
        // updateLastActive returns whether a row matched. The batch returns the number of rows
        // changed, 2 here, because "nobody" has no profile.
        assertFalse(repository.updateLastActive("nobody", now, true));
        assertEquals(2, repository.updateLastActiveBatch(Map.of("bob", now, "carol", now, "nobody", now)));
        assertEquals(2, repository.countUserWithLoginAllowed());

        // an update with a profile read before keeps the time the user was last active
        alice.setFullName("Alice A");
        repository.update(List.of(alice));
        assertEquals(now, repository.findById("alice").get().getLastActive());

        // The return value is the number of rows changed. The null lock flag in the second call
        // leaves ACCOUNT_LOCKED at true from the first call, while the count goes to 4.
        assertEquals(1, repository.updateFailedLoginAttempt("alice", 3, true, now, true));
        assertEquals(1, repository.updateFailedLoginAttempt("alice", 4, null, now, true));
        assertEquals(0, repository.updateFailedLoginAttempt("nobody", 1, true, now, true));
        assertEquals(Map.of("FAILED_LOGIN_ATTEMPTS", 4, "ACCOUNT_LOCKED", true),
                jdbcTemplate.queryForMap("SELECT FAILED_LOGIN_ATTEMPTS, ACCOUNT_LOCKED FROM XLR_USER_PROFILES WHERE USER_ID = 'alice'"));
    }

    @Test
    void profilesAreSearchedByEveryGivenCriterionAndPaged() {
        // "dan" is the only profile that may not log in, and only "ben" has an email outside
        // example.com, spelled with a capital O.
        for (String name : List.of("ann", "ben", "cid", "dan")) {
            UserProfile profile = create(name, !name.equals("dan"));
            profile.setEmail(name + (name.equals("ben") ? "@Other.org" : "@example.com"));
            repository.update(List.of(profile));
        }
        // Only "ann" (1000 ms) and "cid" (3000 ms) get a last-active time.
        repository.updateLastActive("ann", new Date(1000), false);
        repository.updateLastActive("cid", new Date(3000), false);

        // "other" finds "@Other.org", so the text is matched as a part of the email and without
        // regard to case.
        assertEquals(List.of("ben"), names(repository.customSearch("other", null, null, null, null, Option.empty(), Option.empty())));
        // true keeps only users who may log in: "example" matches ann, cid and dan, and dan is
        // dropped.
        assertEquals(List.of("ann", "cid"), names(repository.customSearch("example", null, true, null, null, Option.empty(), Option.empty())));
        // ann's time equals the lower bound of 1000 and is left out, so that bound is exclusive.
        // cid at 3000 is inside.
        assertEquals(List.of("cid"), names(repository.customSearch(null, null, null, new Date(1000), new Date(4000), Option.empty(), Option.empty())));
        // The first option is a zero-based page number and the second is the page size. Page 1 of
        // size 2 over ann, ben, cid, dan gives cid and dan.
        assertEquals(List.of("cid", "dan"), names(repository.customSearch(null, null, null, null, null, Option.apply(1L), Option.apply(2L))));
        assertEquals(List.of("ann", "ben"), names(repository.customSearch(null, null, null, null, null, Option.empty(), Option.apply(2L))));
        // "%" finds nothing, so it is matched as a literal character rather than as a wildcard.
        assertEquals(List.of(), names(repository.customSearch("%", null, null, null, null, Option.empty(), Option.empty())));
    }

    /**
     * Creates a profile with no email, full name or external id, and returns the in-memory object
     * so a test can change it and update it.
     */
    private UserProfile create(String name, boolean loginAllowed) {
        UserProfile profile = new UserProfile(name, null, null, loginAllowed, null);
        repository.create(profile);
        return profile;
    }

    private static List<String> names(List<UserProfile> profiles) {
        return profiles.stream().map(UserProfile::getName).toList();
    }
}
