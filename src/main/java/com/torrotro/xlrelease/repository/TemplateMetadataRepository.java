package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.TemplateLogo;

import java.util.Optional;

/**
 * Metadata kept beside the template documents, by template uid: the logo.
 */
public interface TemplateMetadataRepository {

    /** Stores the logo, with the bytes read from its file, in place of the template's former one; gives the stored logo. */
    TemplateLogo createOrUpdateLogo(Integer templateCiUid, TemplateLogo logo);

    /** The logo of the template, with its bytes. */
    Optional<TemplateLogo> findLogo(Integer templateCiUid);
}
