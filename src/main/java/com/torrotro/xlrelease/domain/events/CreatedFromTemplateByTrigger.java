/*
 * Release origin for a release that a trigger created from a template; it adds the trigger's id to
 * the inherited template id.
 */
package com.torrotro.xlrelease.domain.events;

public class CreatedFromTemplateByTrigger extends CreatedFromTemplate {
    private final String triggerId;

    public CreatedFromTemplateByTrigger(String templateId, String triggerId) {
        super(templateId);
        this.triggerId = triggerId;
    }

    public String triggerId() {
        return triggerId;
    }
}
