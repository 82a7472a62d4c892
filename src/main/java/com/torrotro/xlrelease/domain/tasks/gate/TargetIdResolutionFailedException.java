/*
 * Unchecked exception carrying a message, and optionally a cause, for a dependency target that
 * cannot be resolved.
 */
package com.torrotro.xlrelease.domain.tasks.gate;

public class TargetIdResolutionFailedException extends RuntimeException {
    public TargetIdResolutionFailedException(String message) {
        super(message);
    }
    public TargetIdResolutionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
