package com.torrotro.xlrelease.domain.validators;

import org.springframework.stereotype.Component;

/**
 * Validates user accounts and their passwords against the password policy.
 * <p>
 * Its members wait for their types: {@code check(api.v1.forms.UserAccount)}, and
 * {@code validatePassword(String)} returning {@code xlplatform.security.dto.PasswordValidationResult}s;
 * {@code checkPassword(String)} applies the rules {@code validatePassword} reports on.
 */
@Component
public class UserAccountValidator {
}
