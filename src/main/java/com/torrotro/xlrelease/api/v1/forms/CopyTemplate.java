/*
 * Carries the title and description for copying a template. A caller uses hasTitle to treat a null
 * or blank title as no title at all.
 */
package com.torrotro.xlrelease.api.v1.forms;

/**
 * The title and description of the copy of a template.
 */
public class CopyTemplate {
    private String title;
    private String description;

    public boolean hasTitle() {
        // Returns false for null, "" and whitespace-only text such as "  ".
        return title != null && !title.isBlank();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
