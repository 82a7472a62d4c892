package com.torrotro.xlrelease.domain;

/**
 * Texts given as the reason when the server fails a task itself.
 */
public enum FailureReasons {
    GATE_TASK_FAILED("The gate could not check its dependencies: %s"),
    GATE_TASK_DEPENDS_ON_AN_ABORTED_RELEASE("The gate depends on an aborted release: %s");

    private final String template;

    FailureReasons(String template) {
        this.template = template;
    }

    /** The reason with the detail filled in. */
    public String format(String detail) {
        return String.format(template, detail);
    }
}
