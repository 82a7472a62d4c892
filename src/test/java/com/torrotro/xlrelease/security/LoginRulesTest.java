/*
 * Tests three parts of logging in. LoginAuthorizationManager looks profiles up through a mocked
 * UserProfileService and grants or refuses access. AccountLockProtectionService, built on a mocked
 * repository, user service and config, counts bad credentials, locks the account and lets the lock
 * run out. UserAccountValidator checks passwords against the policy. The security context is
 * cleared after each test so no authentication carries over.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.plumbing.authorization.LoginAuthorizationManager;
import com.torrotro.deployit.security.UserService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.domain.validators.UserAccountValidator;
import com.torrotro.xlrelease.repository.UserProfileRepository;
import com.torrotro.xlrelease.repository.UserProfileRepository.FailedLogins;
import com.torrotro.xlrelease.security.authentication.RunnerAuthenticationToken;
import com.torrotro.xlrelease.service.UserLastActiveActorService;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.accountlock.AccountLockProtectionService;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import scala.Option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** The rules the logins rest on: login authorization branches, the lockout count and the password policy. */
class LoginRulesTest {
    private final UserProfileService profiles = mock(UserProfileService.class);
    /**
     * Profiles are looked up through the mocked service, which answers null for any name that is
     * not stubbed.
     */
    private final LoginAuthorizationManager<Object> login = new LoginAuthorizationManager<>(profiles, mock(UserLastActiveActorService.class));

    @AfterEach
    void clear() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void loginIsGrantedToRunnersAndTheAdminAndRefusedWithoutProfileSeatOrPermission() {
        RunnerAuthenticationToken runner = new RunnerAuthenticationToken("RRA-1");
        runner.setAuthenticated(true);
        // An authenticated runner token is granted without any profile lookup.
        assertTrue(granted(runner));
        verify(profiles, never()).findByUsername(any());

        Authentication admin = user("Admin");
        // "Admin" has no stubbed profile and is still granted.
        assertTrue(granted(admin));
        assertTrue(admin.getAuthorities().stream().anyMatch(authority -> authority.getAuthority().equals("authenticated-user")));

        // A user with no profile is refused without an exception.
        assertFalse(granted(user("nobody")));

        // A profile built from a name alone is refused with the seat message, and one with login
        // not allowed gets the disabled message.
        when(profiles.findByUsername("newcomer")).thenReturn(new UserProfile("newcomer"));
        assertTrue(assertThrows(AccessDeniedException.class, () -> granted(user("newcomer"))).getMessage().startsWith("There are no available seats"));

        when(profiles.findByUsername("disabled")).thenReturn(new UserProfile("disabled", null, null, false, null));
        assertTrue(assertThrows(AccessDeniedException.class, () -> granted(user("disabled"))).getMessage().startsWith("Your account is currently disabled"));
    }

    @Test
    void failedLoginsLockAnInternalAccountUntilTheLockRunsOut() {
        UserProfileRepository repository = mock(UserProfileRepository.class);
        UserService users = mock(UserService.class);
        XlrConfig config = mock(XlrConfig.class);
        // Lockout is enabled with a limit of 3 attempts and a 15-minute lock.
        when(config.isAccountLockoutEnabled()).thenReturn(true);
        when(config.maxFailedLoginAttempt()).thenReturn(3);
        when(config.accountLockoutDuration()).thenReturn(Duration.ofMinutes(15));
        // The user service is asked with the name as typed, "Erin", while profile rows are stubbed
        // under the lower-cased "erin".
        when(users.exists("Erin")).thenReturn(true);
        when(repository.findByUsernameForUpdate("erin")).thenReturn(Option.apply(new UserProfile("erin")));
        AccountLockProtectionService lockout = new AccountLockProtectionService(repository, users, config);
        AuthenticationFailureBadCredentialsEvent failure = new AuthenticationFailureBadCredentialsEvent(
                UsernamePasswordAuthenticationToken.unauthenticated("Erin", "wrong"), new BadCredentialsException("Bad credentials"));

        when(repository.findFailedLogins("erin")).thenReturn(Option.apply(new FailedLogins(2, false, new Date())));
        // With 2 earlier failures, this failure makes 3, which reaches the limit of 3, so the
        // repository is written with count 3 and locked true.
        lockout.onBadCredentials(failure);
        verify(repository).updateFailedLoginAttempt(any(), eq(3), eq(true), any(), any());

        when(repository.findFailedLogins("erin")).thenReturn(Option.apply(new FailedLogins(3, true, new Date())));
        // A lock with count 3 set just now is still within 15 minutes, so the check throws
        // LockedException.
        assertThrows(LockedException.class, () -> lockout.checkNotLocked("Erin"));

        // A lock whose time ran out lets the user in, and the next failure counts from one.
        Date longAgo = new Date(System.currentTimeMillis() - Duration.ofMinutes(16).toMillis());
        when(repository.findFailedLogins("erin")).thenReturn(Option.apply(new FailedLogins(3, true, longAgo)));
        // The lock was set 16 minutes ago, past the 15-minute duration, so the check returns
        // normally.
        lockout.checkNotLocked("Erin");
        lockout.onBadCredentials(failure);
        verify(repository).updateFailedLoginAttempt(any(), eq(1), eq(false), any(), any());
    }

    @Test
    void aPasswordMustMeetEveryRuleOfThePolicy() {
        UserAccountValidator validator = new UserAccountValidator();
        // Each password fails exactly one check. "Short1" has upper case, lower case and a digit,
        // so its one failure concerns its six-character length.
        for (String weak : List.of("Short1", "alllower1", "ALLUPPER1", "NoDigitsHere")) {
            assertEquals(1, validator.validatePassword(weak).stream().filter(result -> !result.isValid()).count(), weak);
            // checkPassword throws on any failed rule, and returns normally when every rule
            // passes, as for "Strong1pass".
            assertThrows(RuntimeException.class, () -> validator.checkPassword(weak));
        }
        validator.checkPassword("Strong1pass");
    }

    /**
     * Wraps the authentication in a supplier and passes a plain object as the secured item.
     */
    private boolean granted(Authentication authentication) {
        return login.authorize(() -> authentication, new Object()).isGranted();
    }

    /**
     * Builds an authenticated token with null credentials and no authorities.
     */
    private static Authentication user(String name) {
        return UsernamePasswordAuthenticationToken.authenticated(name, null, List.of());
    }
}
