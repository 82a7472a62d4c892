/*
 * Stand-in for the maker's validation message, which cannot be had here: an error on a property of
 * a CI.
 */
package com.torrotro.deployit.plugin.api.validation;

public class ValidationMessage {
    private final String ciId;
    private final String propertyName;
    private final String message;

    public ValidationMessage(String ciId, String propertyName, String message) {
        this.ciId = ciId;
        this.propertyName = propertyName;
        this.message = message;
    }

    public String getCiId() {
        return ciId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getMessage() {
        return message;
    }
}
