package com.torrotro.xlrelease.domain.notification;

/**
 * Priority of the mail a notification task sends, with the value of its "Importance" header.
 */
public enum MailPriority {
    HIGH("High"),
    NORMAL("Normal"),
    LOW("Low");

    private final String importance;

    MailPriority(String importance) {
        this.importance = importance;
    }

    public String getImportance() {
        return importance;
    }

    /** The priority named by the text (constant name or importance, in any case); null when blank. */
    public static MailPriority fromString(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        for (MailPriority priority : values()) {
            if (priority.name().equalsIgnoreCase(value.trim()) || priority.importance.equalsIgnoreCase(value.trim())) {
                return priority;
            }
        }
        throw new IllegalArgumentException("Unknown mail priority '" + value + "'");
    }
}
