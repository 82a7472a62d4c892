package com.torrotro.xlrelease.script;

/**
 * Marks the services that run the scripts of tasks: script tasks, preconditions, failure handlers
 * and environment checks.
 */
public interface GenericTaskScriptLogic {
}
