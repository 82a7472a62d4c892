package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseSettings;

/**
 * Whether releases may allow password variables in every field of their tasks (each release still decides with
 * its own flag). Stored as {@code Configuration/settings/ReleasePasswordSettings}.
 */
@Metadata(description = "Passwords in task fields.")
public class ReleasePasswordSettings extends BaseSettings {

    @Property(description = "Whether releases may allow password variables in all task fields.", defaultValue = "false")
    private boolean enableAllowPasswordsInAllFields;

    public ReleasePasswordSettings() {
    }

    public Boolean getEnableAllowPasswordsInAllFields() {
        return enableAllowPasswordsInAllFields;
    }

    public void setEnableAllowPasswordsInAllFields(Boolean enableAllowPasswordsInAllFields) {
        this.enableAllowPasswordsInAllFields = Boolean.TRUE.equals(enableAllowPasswordsInAllFields);
    }
}
