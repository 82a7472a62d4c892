/*
 * Passes the template to CapabilitiesSanitizer and then returns an empty list of strings, so this
 * import step adds no entries to whatever the caller gathers.
 */
package com.torrotro.xlrelease.export;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.utils.CapabilitiesSanitizer;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Removes capabilities when a template is imported.
 */
@Service
public class CapabilitiesImportProcessor implements TemplateImportProcessor {

    @Override
    public List<String> process(Release template, String destinationId) {
        CapabilitiesSanitizer.sanitize(template);
        return Collections.emptyList();
    }
}
