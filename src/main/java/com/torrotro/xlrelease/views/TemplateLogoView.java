/*
 * Builds an artifact view for a template logo from its id, file name and content type.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.TemplateLogo;

public class TemplateLogoView extends ArtifactView {

    public TemplateLogoView(String id, String filename, String contentType) {
        super(id, filename, contentType);
    }

    public TemplateLogoView() {
    }

    public TemplateLogoView(TemplateLogo templateLogo) {
        // A null file yields a null filename instead of a NullPointerException.
        this(templateLogo.getId(), templateLogo.getFile() != null ? templateLogo.getFile().getName() : null, templateLogo.getContentType());
    }
}
