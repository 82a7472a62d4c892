package com.torrotro.xlrelease.utils;

/**
 * The kinds of tokens the server issues; a token starts with the name of its kind.
 */
public enum TokenTypes {
    /** Remote runner authentication. */
    RRA;

    public static TokenTypes RRA() {
        return RRA;
    }
}
