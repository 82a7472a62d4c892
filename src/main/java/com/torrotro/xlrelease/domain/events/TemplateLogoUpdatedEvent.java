/*
 * An event that pairs an id string, ciId, with a TemplateLogo. Both are kept as passed and
 * compared by value when two events are tested for equality.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.TemplateLogo;

public class TemplateLogoUpdatedEvent extends XLReleaseEvent {
    private final String ciId;
    private final TemplateLogo logo;

    public TemplateLogoUpdatedEvent(String ciId, TemplateLogo logo) {
        this.ciId = ciId;
        this.logo = logo;
    }

    public String ciId() {
        return ciId;
    }

    public TemplateLogo logo() {
        return logo;
    }
}
