/*
 * Ends every live session of a user and then removes that user's persistent login tokens. How
 * sessions are found depends on XlrConfig. With server session storage enabled, the username
 * string is used directly as the principal key. Otherwise all registered principals are scanned,
 * and each AuthenticatedPrincipal whose name matches ignoring case has its sessions expired. Token
 * removal runs in both cases.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.repository.CustomPersistentTokenRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.stereotype.Service;

@Service
public class SessionService {

    private final SessionRegistry sessionRegistry;
    private final CustomPersistentTokenRepository customPersistentTokenRepository;

    @Autowired
    public SessionService(SessionRegistry sessionRegistry, CustomPersistentTokenRepository customPersistentTokenRepository) {
        this.sessionRegistry = sessionRegistry;
        this.customPersistentTokenRepository = customPersistentTokenRepository;
    }

    public void disconnect(String username) {
        // With session storage on, sessions are registered under the plain username, so no
        // principal scan is needed.
        if (XlrConfig.getInstance().server_session_storage_enabled()) {
            clearAllSessions(username);
        } else {
            List<Object> principals = sessionRegistry.getAllPrincipals();
            // The match ignores case, so disconnecting "Alice" also ends sessions of a principal
            // named "alice". Principals of other types are never matched.
            principals.stream()
                    .filter(AuthenticatedPrincipal.class::isInstance)
                    .filter(
                        ap -> (
                            (AuthenticatedPrincipal) ap
                        ).getName().equalsIgnoreCase(username)
                    )
                    .forEach(this::clearAllSessions);
        }
        // Runs even when no session matched, so a user with only remember-me tokens is still
        // logged out.
        customPersistentTokenRepository.removeUserTokens(username);
    }

    private void clearAllSessions(Object principal) {
        // Passing false leaves out sessions that are already expired, so each session still live
        // is expired once.
        for (SessionInformation session : sessionRegistry.getAllSessions(principal, false)) {
            session.expireNow();
        }
    }
}
