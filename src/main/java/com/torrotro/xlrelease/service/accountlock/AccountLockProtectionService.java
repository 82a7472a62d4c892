/*
 * Counts failed logins per user on the profile record, keyed by the lower-cased user name, and
 * lifts the lock on success or on an administrator's unlock. The two event listeners update the
 * stored count, lock flag and last failure time, and checkNotLocked reads them. A lock lasts the
 * configured duration from the last failure, and it is judged against the current time, not
 * cleared when it expires.
 */
package com.torrotro.xlrelease.service.accountlock;

import com.torrotro.deployit.security.UserService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.repository.UserProfileRepository;
import com.torrotro.xlrelease.repository.UserProfileRepository.FailedLogins;

import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.stereotype.Service;

/**
 * Locks an internal account after the configured number of failed logins in a row, for the
 * configured duration after the last failed one. A successful login or an unlock clears the count.
 */
@Service
@IsTransactional
public class AccountLockProtectionService {
    private static final Logger logger = LoggerFactory.getLogger(AccountLockProtectionService.class);

    private final UserProfileRepository userProfileRepository;
    private final UserService userService;
    private final XlrConfig xlrConfig;

    public AccountLockProtectionService(UserProfileRepository userProfileRepository, UserService userService, XlrConfig xlrConfig) {
        this.userProfileRepository = userProfileRepository;
        this.userService = userService;
        this.xlrConfig = xlrConfig;
    }

    @EventListener
    public void onBadCredentials(AuthenticationFailureBadCredentialsEvent event) {
        String username = event.getAuthentication().getName();
        // Failures are counted only while lockout is enabled, and only for users known to the
        // internal user service; other names are ignored.
        if (!xlrConfig.isAccountLockoutEnabled() || username == null || !userService.exists(username)) {
            return;
        }
        String id = username.toLowerCase(Locale.ROOT);
        // A user without a profile has no record to count in, so the failure is not recorded.
        if (userProfileRepository.findByUsernameForUpdate(id).isEmpty()) {
            return;
        }
        FailedLogins failed = userProfileRepository.findFailedLogins(id).get();
        Date now = new Date();
        // after an expired lock the count starts anew
        int count = failed.locked() && !isLockActive(failed, now) ? 1 : failed.count() + 1;
        boolean locked = count >= xlrConfig.maxFailedLoginAttempt();
        // The warning is logged only on the change to locked, not on each further failure.
        if (locked && !failed.locked()) {
            logger.warn("Account [{}] is locked after {} failed login attempts", username, count);
        }
        // Storing now as the last failure makes each failure while locked push the end of the lock
        // further out.
        userProfileRepository.updateFailedLoginAttempt(id, count, locked, now, true);
    }

    @EventListener
    public void onSuccess(AuthenticationSuccessEvent event) {
        String username = event.getAuthentication().getName();
        if (username == null) {
            return;
        }
        String id = username.toLowerCase(Locale.ROOT);
        FailedLogins failed = userProfileRepository.findFailedLogins(id).getOrElse(() -> null);
        // The record is written only when there is a count or lock to clear. This happens even
        // while lockout is disabled.
        if (failed != null && (failed.count() > 0 || failed.locked())) {
            userProfileRepository.updateFailedLoginAttempt(id, 0, false, null, true);
        }
    }

    /** @throws LockedException while the account is locked */
    public void checkNotLocked(String username) {
        if (!xlrConfig.isAccountLockoutEnabled() || username == null) {
            return;
        }
        FailedLogins failed = userProfileRepository.findFailedLogins(username.toLowerCase(Locale.ROOT)).getOrElse(() -> null);
        // A lock whose duration has passed no longer blocks, although the stored flag stays set
        // until the next failure or success.
        if (failed != null && failed.locked() && isLockActive(failed, new Date())) {
            throw new LockedException("The account is locked after too many failed login attempts. Try again later or ask an administrator to unlock it.");
        }
    }

    public void unlockAccount(UserProfile profile) {
        // The canonical id is used as given, without the lower-casing applied to user names
        // elsewhere.
        userProfileRepository.updateFailedLoginAttempt(profile.getCanonicalId(), 0, false, null, true);
    }

    private boolean isLockActive(FailedLogins failed, Date now) {
        // A null last failure is never active. With a last failure at 1,000 ms and a duration of
        // 900,000 ms, the lock holds while now is below 901,000 ms, and at exactly 901,000 ms it
        // has ended.
        return failed.lastFailedAt() != null && failed.lastFailedAt().getTime() + xlrConfig.accountLockoutDuration().toMillis() > now.getTime();
    }
}
