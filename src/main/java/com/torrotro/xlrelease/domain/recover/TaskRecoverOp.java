package com.torrotro.xlrelease.domain.recover;

/**
 * What happens after the failure handler of a failed task ran. JSON holds the label.
 */
public enum TaskRecoverOp {
    SKIP_TASK("Skip task"),
    RUN_SCRIPT("Run script");

    private final String label;

    TaskRecoverOp(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** The operation with this label (or constant name), in any case; null for null. */
    public static TaskRecoverOp fromLabel(String label) {
        if (label == null) {
            return null;
        }
        for (TaskRecoverOp op : values()) {
            if (op.label.equalsIgnoreCase(label) || op.name().equalsIgnoreCase(label)) {
                return op;
            }
        }
        throw new IllegalArgumentException("Unknown task recover operation '" + label + "'");
    }
}
