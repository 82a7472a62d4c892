package com.torrotro.xlrelease.domain.events;

/**
 * Published before a template is deleted; a listener that throws stops the deletion.
 */
public class TemplateDeletingAction extends XLReleaseEvent {
    private final String templateId;

    public TemplateDeletingAction(String templateId) {
        this.templateId = templateId;
    }

    public String templateId() {
        return templateId;
    }
}
