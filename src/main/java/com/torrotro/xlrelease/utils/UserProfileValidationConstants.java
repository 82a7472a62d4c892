/*
 * Holds the accepted values and error message templates for validating user profile settings: date
 * and time patterns, first day of week, and length limits for full name and email.
 */
package com.torrotro.xlrelease.utils;

import java.util.Arrays;
import java.util.List;

public class UserProfileValidationConstants {

    /**
     * Arrays.asList returns fixed-size lists, so add or remove throws
     * UnsupportedOperationException, though set can still replace an element.
     */
    public static final List<String> ACCEPTED_DATE_FORMATS = Arrays.asList("M/d/yy", "dd/MM/yy", "yy/MM/dd");
    public static final List<String> ACCEPTED_TIME_FORMATS = Arrays.asList("HH:mm", "h:mm a");
    public static final List<Integer> ACCEPTED_FIRST_DAY_OF_WEEK_FORMATS = Arrays.asList(-1, 0, 1);

    public static final int DEFAULT_MAX_LENGTH = 255;

    /**
     * The %s templates expect String.format with the rejected value. The length messages fix 255
     * in the text at compile time and take no argument.
     */
    public static final String UNSUPPORTED_DATE_FORMAT = "Date format '%s' is not supported";
    public static final String UNSUPPORTED_TIME_FORMAT = "Time format '%s' is not supported";
    public static final String UNSUPPORTED_WEEK_START_VALUE = "Week start value '%s' is not supported";
    public static final String UNSUPPORTED_FULL_NAME_LENGTH = "Maximum allowed length for the full name is " + DEFAULT_MAX_LENGTH + " characters. Provide an entry with fewer characters.";
    public static final String UNSUPPORTED_EMAIL_FORMAT = "The email address '%s' is invalid. Provide a valid email address.";
    public static final String UNSUPPORTED_EMAIL_LENGTH = "Maximum allowed length for the email is " + DEFAULT_MAX_LENGTH + " characters. Provide an entry with fewer characters.";
}
