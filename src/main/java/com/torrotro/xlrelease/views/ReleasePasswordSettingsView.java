/*
 * Copies the single flag from ReleasePasswordSettings at construction and exposes it read-only, so
 * later changes to the settings object do not show here.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.configuration.ReleasePasswordSettings;

public class ReleasePasswordSettingsView {
    private Boolean enableAllowPasswordsInAllFields;

    public ReleasePasswordSettingsView(ReleasePasswordSettings releasePasswordSettings) {
        this.enableAllowPasswordsInAllFields = releasePasswordSettings.getEnableAllowPasswordsInAllFields();
    }

    public Boolean getEnableAllowPasswordsInAllFields() {
        return enableAllowPasswordsInAllFields;
    }
}
