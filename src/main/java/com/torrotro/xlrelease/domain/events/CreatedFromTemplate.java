/*
 * Release origin recording the id of the template the release was created from.
 */
package com.torrotro.xlrelease.domain.events;

public class CreatedFromTemplate extends ReleaseCreationOrigin {
    private final String templateId;

    public CreatedFromTemplate(String templateId) {
        this.templateId = templateId;
    }

    public String templateId() {
        return templateId;
    }
}
