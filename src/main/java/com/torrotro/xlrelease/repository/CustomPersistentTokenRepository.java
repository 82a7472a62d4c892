package com.torrotro.xlrelease.repository;

import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;

/**
 * The remember-me login tokens, kept in the database so they outlive a restart.
 */
public interface CustomPersistentTokenRepository extends PersistentTokenRepository {
}
