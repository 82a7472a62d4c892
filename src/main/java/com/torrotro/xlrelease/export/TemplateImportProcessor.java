package com.torrotro.xlrelease.export;

import com.torrotro.xlrelease.domain.Release;

import java.util.List;

/**
 * A step every imported template goes through before it is stored.
 */
public interface TemplateImportProcessor {

    /** Adapts the template for the folder with the id; gives the warnings for the import result. */
    List<String> process(Release template, String destinationId);
}
