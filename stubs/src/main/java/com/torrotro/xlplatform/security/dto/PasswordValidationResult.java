// Stand-in for the maker's password-check result, which cannot be had here: one rule and whether it is met.
package com.torrotro.xlplatform.security.dto;

public class PasswordValidationResult {
    private String rule;
    private boolean valid;

    public PasswordValidationResult() {
    }

    public PasswordValidationResult(String rule, boolean valid) {
        this.rule = rule;
        this.valid = valid;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
