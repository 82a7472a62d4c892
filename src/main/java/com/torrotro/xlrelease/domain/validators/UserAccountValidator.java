package com.torrotro.xlrelease.domain.validators;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.xlplatform.security.dto.PasswordValidationResult;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Validates user accounts and their passwords against the password policy: at least 8 characters,
 * an upper-case and a lower-case letter, and a digit.
 */
@Component
public class UserAccountValidator {
    private static final int MIN_PASSWORD_LENGTH = 8;
    private static final int MAX_USERNAME_LENGTH = 255;

    private record Rule(String description, Predicate<String> test) {
    }

    private static final List<Rule> PASSWORD_RULES = List.of(
            new Rule("At least " + MIN_PASSWORD_LENGTH + " characters", password -> password.length() >= MIN_PASSWORD_LENGTH),
            new Rule("An upper-case and a lower-case letter", password -> password.chars().anyMatch(Character::isUpperCase) && password.chars().anyMatch(Character::isLowerCase)),
            new Rule("A digit", password -> password.chars().anyMatch(Character::isDigit)));

    /** A user name is required; an internal account (not external) also needs a password that meets the policy. */
    public void check(UserAccount account) {
        String username = account.getUsername();
        Checks.checkArgument(username != null && !username.isBlank(), "User name cannot be empty.");
        Checks.checkArgument(username.length() <= MAX_USERNAME_LENGTH, "Maximum allowed length for the user name is %d characters.", MAX_USERNAME_LENGTH);
        if (!account.isExternal()) {
            checkPassword(account.getPassword());
        }
    }

    public void checkPassword(String password) {
        Checks.checkArgument(password != null && !password.isEmpty(), "Password cannot be empty.");
        String unmet = validatePassword(password).stream().filter(result -> !result.isValid()).map(PasswordValidationResult::getRule).collect(Collectors.joining(", "));
        Checks.checkArgument(unmet.isEmpty(), "The password does not meet the requirements: %s.", unmet);
    }

    /** Each rule of the policy and whether the password meets it. */
    public List<PasswordValidationResult> validatePassword(String password) {
        return PASSWORD_RULES.stream().map(rule -> new PasswordValidationResult(rule.description(), rule.test().test(password))).toList();
    }
}
