package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseSettings;

/**
 * The banner message shown to every user while enabled. Stored as
 * {@code Configuration/settings/SystemMessageSettings}.
 */
@Metadata(description = "System message.")
public class SystemMessageSettings extends BaseSettings {

    @Property(description = "Whether the message is shown.", defaultValue = "false")
    private boolean enabled;

    @Property(description = "Title of the message.")
    private String title;

    @Property(description = "The message.")
    private String message;

    public SystemMessageSettings() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
