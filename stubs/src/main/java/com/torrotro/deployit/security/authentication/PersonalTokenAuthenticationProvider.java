// Stand-in for the maker's personal access token store, which cannot be had here: the tokens in XLR_PERSONAL_TOKENS.
package com.torrotro.deployit.security.authentication;

import com.torrotro.deployit.plumbing.authentication.InternalUser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.stereotype.Component;

/**
 * Issues personal access tokens and authenticates them to their user. Only the SHA-256 hash of a
 * token is stored, so a token can be shown once, when it is created.
 */
@Component
public class PersonalTokenAuthenticationProvider implements AuthenticationProvider {
    private static final SecureRandom random = new SecureRandom();

    private final JdbcTemplate jdbcTemplate;

    public PersonalTokenAuthenticationProvider(JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    /** Returns the new token; a null expiry date makes a token that never expires. */
    public String create(String username, Date expiryDate) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        jdbcTemplate.update("INSERT INTO XLR_PERSONAL_TOKENS (TOKEN_HASH, USERNAME, EXPIRY_DATE, CREATED_DATE) VALUES (?, ?, ?, ?)",
                hash(token), username, expiryDate == null ? null : new Timestamp(expiryDate.getTime()), new Timestamp(System.currentTimeMillis()));
        return token;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        if (!(authentication.getCredentials() instanceof String token) || token.isEmpty()) {
            throw new BadCredentialsException("Invalid personal access token");
        }
        List<PersonalAuthenticationToken> found = jdbcTemplate.query("SELECT USERNAME, EXPIRY_DATE FROM XLR_PERSONAL_TOKENS WHERE TOKEN_HASH = ?",
                (rs, row) -> {
                    Timestamp expiry = rs.getTimestamp(2);
                    return new PersonalAuthenticationToken(new InternalUser(rs.getString(1)), expiry == null ? null : new Date(expiry.getTime()), AuthorityUtils.NO_AUTHORITIES);
                }, hash(token));
        if (found.isEmpty()) {
            throw new BadCredentialsException("Invalid personal access token");
        }
        PersonalAuthenticationToken result = found.get(0);
        if (result.getExpiryDate() != null && result.getExpiryDate().before(new Date())) {
            throw new BadCredentialsException("Personal access token has expired");
        }
        result.setDetails(authentication.getDetails());
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return PersonalAuthenticationToken.class.isAssignableFrom(authentication);
    }

    private static String hash(String token) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
