/*
 * Stand-in for the maker's type-system property kinds, which cannot be had here.
 */
package com.torrotro.deployit.plugin.api.reflect;

public enum PropertyKind {
    BOOLEAN, INTEGER, STRING, ENUM, DATE, SET_OF_STRING, SET_OF_CI, LIST_OF_STRING, LIST_OF_CI, MAP_STRING_STRING, CI
}
