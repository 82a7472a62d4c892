package com.torrotro.xlrelease.domain;

/**
 * A task kind whose script lives outside its "script" property: editing it needs the same script
 * permission as editing a script text.
 */
public interface ScriptDataComparable {

    /** The other task's script differs from this one's. */
    boolean hasScriptDataChanged(Task other);
}
