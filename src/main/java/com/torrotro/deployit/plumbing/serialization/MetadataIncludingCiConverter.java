/*
 * Serializes a configuration item through a CiWriter and also acts as the reference resolver for
 * those items. writeCi first unwraps a validated wrapper, then opens the item with its type and
 * id. It writes the token, attributes, validation messages and properties, and adds internal
 * metadata only for the JSON writer that supports it, before closing the item. Reference
 * resolution hands off to the inherited fallback logic, which can reach the repository and
 * resolution context held here.
 */
package com.torrotro.deployit.plumbing.serialization;

import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plumbing.xltype.serialization.json.MetadataIncludingCiJsonWriter;
import com.torrotro.xlrelease.domain.CiWithInternalMetadata;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.serialization.json.xltype.XlrPasswordMaskingCiConverter;
import com.torrotro.xltype.serialization.CiWriter;

public class MetadataIncludingCiConverter extends XlrPasswordMaskingCiConverter implements ConfigurationItemReferenceResolver {
    private ConfigurationRepository configurationRepository;
    private ResolutionContext resolutionContext;

    public MetadataIncludingCiConverter(ConfigurationRepository configurationRepository, ResolutionContext resolutionContext) {
        this.configurationRepository = configurationRepository;
        this.resolutionContext = resolutionContext;
    }

    /**
     * Leaves the resolution context null, so getResolutionContext returns null for converters
     * built this way.
     */
    public MetadataIncludingCiConverter(ConfigurationRepository configurationRepository) {
        this(configurationRepository, null);
    }

    @Override
    public void writeCi(ConfigurationItem ci, final CiWriter writer, final int ciRefsFromLevel) {
        // Unwrapping first means the type, id, attributes and properties written below all come
        // from the underlying item, not the validation wrapper.
        if (ci instanceof ValidatedConfigurationItem) {
            ci = ((ValidatedConfigurationItem) ci).getWrapped();
        }
        writer.startCi(ci.getType().toString(), ci.getId());
        if (ci instanceof BaseConfigurationItem) {
            final String token = ((BaseConfigurationItem) ci).get$token();
            // A null, empty or whitespace-only token such as "  " is skipped, so no blank token
            // entry is written.
            if (token != null && !token.trim().isEmpty()) {
                writer.token(token);
            }
            writer.ciAttributes(((BaseConfigurationItem) ci).get$ciAttributes());
        }
        writeValidationMessages(ci, writer);
        writeProperties(ci, writer, ciRefsFromLevel);

        // Both checks must pass; with any other writer or item type the internal metadata is left
        // out without an error.
        if (ci instanceof CiWithInternalMetadata && writer instanceof MetadataIncludingCiJsonWriter) {
            ((MetadataIncludingCiJsonWriter) writer).writeInternalMetadata(((CiWithInternalMetadata) ci).get$metadata());
        }
        // Closes the entry opened by startCi, so every branch above has to fall through to here.
        writer.endCi();
    }

    @Override
    public void resolveReferences(final Repository repository) {
        resolveReferencesWithFallback(repository);
    }

    @Override
    public ConfigurationRepository getConfigurationRepository() {
        return configurationRepository;
    }

    @Override
    public ResolutionContext getResolutionContext() {
        return resolutionContext;
    }

}
