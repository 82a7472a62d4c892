package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseSettings;

/**
 * The look of the user interface. Stored as {@code Configuration/settings/ThemeSettings}.
 */
@Metadata(description = "Theme of the user interface.")
public class ThemeSettings extends BaseSettings {

    @Property(description = "Name of the theme.", defaultValue = "light")
    private String theme;

    @Property(description = "Text shown in the header; empty for none.")
    private String headerText;

    public ThemeSettings() {
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }
}
