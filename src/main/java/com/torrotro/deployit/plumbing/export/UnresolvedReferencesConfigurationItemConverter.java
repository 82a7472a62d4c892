/*
 * Converter for configuration items that tolerates references and passwords it cannot resolve. On
 * write, a BaseConfiguration property value that has a portable reference is written as that
 * reference's id instead of through the parent's serialization. On read, a password property whose
 * read throws, for example when decryption fails, is set to the DECRYPTION_FAILED_VALUE marker and
 * logged. Reference resolution goes through resolveReferencesWithFallback, and the repository and
 * resolution context given to the constructor are exposed through the two getters.
 */
package com.torrotro.deployit.plumbing.export;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.serialization.ConfigurationItemReferenceResolver;
import com.torrotro.deployit.plumbing.serialization.PortableConfigurationReference;
import com.torrotro.deployit.plumbing.serialization.ResolutionContext;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class UnresolvedReferencesConfigurationItemConverter extends PasswordEncryptingCiConverter implements ConfigurationItemReferenceResolver {

    /**
     * The value is the fully qualified class name plus ".DECRYPTION_FAILED_VALUE", so other code
     * can compare a password against this constant to detect a failed read.
     */
    public static final String DECRYPTION_FAILED_VALUE = UnresolvedReferencesConfigurationItemConverter.class.getName() + ".DECRYPTION_FAILED_VALUE";

    private ResolutionContext resolutionContext;

    private ConfigurationRepository configurationRepository;


    public UnresolvedReferencesConfigurationItemConverter(ConfigurationRepository configurationRepository, ResolutionContext resolutionContext) {
        this.configurationRepository = configurationRepository;
        this.resolutionContext = resolutionContext;
    }

    @Override
    protected void writeCiProperty(final Object value, final PropertyDescriptor propertyDescriptor, final CiWriter writer) {
        if (value instanceof BaseConfiguration) {
            BaseConfiguration ci = (BaseConfiguration) value;

            Option<PortableConfigurationReference> portableConfigurationReference = PortableConfigurationReference.from(ci);
            // An empty Option means the item has no portable reference, so the value falls through
            // to the parent's normal property writing.
            if (portableConfigurationReference.nonEmpty()) {
                writer.ciReference(portableConfigurationReference.get().portableReferenceId());
                return;
            }
        }
        super.writeCiProperty(value, propertyDescriptor, writer);
    }

    @Override
    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        if (propertyDescriptor.isPassword()) {
            try {
                super.readStringProperty(configurationItem, propertyDescriptor, reader);
            } catch (Exception decryptionException) {
                // Exceptions are swallowed only for password properties, while failures reading
                // any other string property still propagate from the parent.
                propertyDescriptor.set(configurationItem, DECRYPTION_FAILED_VALUE);
                logger.info("Failed to read password field: '{}'", propertyDescriptor, decryptionException);
            }
        } else {
            super.readStringProperty(configurationItem, propertyDescriptor, reader);
        }
    }

    @Override
    public void resolveReferences(final Repository repository) {
        resolveReferencesWithFallback(repository);
    }

    private static final Logger logger = LoggerFactory.getLogger(UnresolvedReferencesConfigurationItemConverter.class);

    @Override
    public ConfigurationRepository getConfigurationRepository() {
        return configurationRepository;
    }

    @Override
    public ResolutionContext getResolutionContext() {
        return resolutionContext;
    }
}
