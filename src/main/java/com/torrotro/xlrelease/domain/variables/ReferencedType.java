package com.torrotro.xlrelease.domain.variables;

/**
 * A configuration type that a reference variable may point at, as sent to clients: the type name
 * (such as {@code xlrelease.SmtpServer}) and its label.
 */
public class ReferencedType {
    private final String type;
    private final String label;

    public ReferencedType(String type, String label) {
        this.type = type;
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }
}
