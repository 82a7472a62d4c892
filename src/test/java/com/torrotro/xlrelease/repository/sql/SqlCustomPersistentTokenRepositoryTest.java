/*
 * Checks the remember-me token repository on a fresh H2 database. It looks tokens up by series,
 * changes one series' value and date with updateToken, and uses removeUserTokens to delete every
 * token of one user while keeping other users' tokens.
 */
package com.torrotro.xlrelease.repository.sql;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SqlCustomPersistentTokenRepositoryTest {
    private final SqlCustomPersistentTokenRepository repository = new SqlCustomPersistentTokenRepository(ConfigurationDatabase.create());

    @Test
    void tokensAreStoredBySeriesUpdatedAndRemovedByUser() {
        repository.createNewToken(new PersistentRememberMeToken("alice", "series1", "token1", new Date(1000)));
        repository.createNewToken(new PersistentRememberMeToken("alice", "series2", "token2", new Date(2000)));
        repository.createNewToken(new PersistentRememberMeToken("bob", "series3", "token3", new Date(3000)));

        // Updating a series keeps its user and replaces only the value and the date.
        repository.updateToken("series1", "token4", new Date(4000));
        PersistentRememberMeToken token = repository.getTokenForSeries("series1");
        assertEquals("alice", token.getUsername());
        assertEquals("token4", token.getTokenValue());
        assertEquals(new Date(4000), token.getDate());
        // An unknown series gives null rather than an exception.
        assertNull(repository.getTokenForSeries("series9"));

        // Both of alice's series go, and bob's stays.
        repository.removeUserTokens("alice");
        assertNull(repository.getTokenForSeries("series1"));
        assertNull(repository.getTokenForSeries("series2"));
        assertEquals("token3", repository.getTokenForSeries("series3").getTokenValue());
    }
}
