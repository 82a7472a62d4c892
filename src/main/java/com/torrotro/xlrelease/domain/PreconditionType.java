package com.torrotro.xlrelease.domain;

/**
 * The language of a task's precondition.
 */
public enum PreconditionType {
    /** A Jython script: creating or changing it needs the permission to edit scripts. */
    JYTHON
}
