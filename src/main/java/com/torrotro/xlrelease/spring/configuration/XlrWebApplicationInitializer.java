/*
 * Prepares the Spring environment before the application context is refreshed. initialize runs
 * five steps in a fixed order. It activates profiles from the cluster and OIDC settings, installs
 * a conversion service with a password converter, and adds property sources from the XLR HOCON
 * config and the classpath server file. It then wraps each registered source except the aggregate
 * one in a decrypting wrapper, and sets Jackson's global read limits. The decrypting step must
 * follow addPropertySources, because it wraps only the sources registered at that point.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.deployit.spring.HoconConfigPropertySource;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.config.XlrConfig;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.DefaultPropertySourceFactory;
import org.springframework.core.io.support.EncodedResource;

import tools.jackson.core.StreamReadConstraints;

public class XlrWebApplicationInitializer
        implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final Logger LOGGER = LoggerFactory.getLogger(XlrWebApplicationInitializer.class);

    @Override
    public void initialize(final ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment environment = applicationContext.getEnvironment();
        addProfiles(environment);
        addConverters(environment);
        addPropertySources(environment);
        addDecryptingPropertySource(environment);
        setJacksonXlrDefaults();
    }

    private void addPropertySources(final ConfigurableEnvironment environment) {
        try {
            // addLast gives these sources the lowest precedence, so sources already present, such
            // as system properties and environment variables, win. Because the HOCON root config
            // is added before the classpath file, its values also beat the file's for the same
            // key.
            HoconConfigPropertySource propertySource = new HoconConfigPropertySource(XlrConfig.defaultConfigName(),
                    XlrConfig.getInstance().getRootConfig());
            environment.getPropertySources().addLast(propertySource);

            // DefaultPropertySourceFactory reads the resource in Java properties format, not as
            // HOCON.
            DefaultPropertySourceFactory defaultPropertySourceFactory = new DefaultPropertySourceFactory();
            PropertySource<?> defaultPS =
                    defaultPropertySourceFactory.createPropertySource("xl-release-server.conf", new EncodedResource(
                            new ClassPathResource("xl-release-server.conf")));
            environment.getPropertySources().addLast(defaultPS);
        } catch (IOException e) {
            LOGGER.error("Some properties might not be loaded correctly, see following stacktrace", e);
        }
    }

    private void addProfiles(final ConfigurableEnvironment environment) {

        var bootConfig = XlrConfig.getInstance();

        // Cluster mode activates "cluster" plus a second profile named by the configured cluster
        // mode option.
        if (bootConfig.isClusterEnabled()) {
            LOGGER.info(String.format("Running in cluster mode: %s", bootConfig.clusterMode().configOption()));
            environment.addActiveProfile("cluster");
            environment.addActiveProfile(bootConfig.clusterMode().configOption());
        } else {
            LOGGER.info("Running in standalone mode");
            // Naming "default" explicitly keeps @Profile("default") beans in standalone mode. In
            // cluster mode other profiles are active, so Spring does not apply its default
            // profile.
            environment.addActiveProfile("default");
        }

        // Exactly one authentication profile is active, either "oidcAuth" or "defaultAuth".
        if (bootConfig.isOidcEnabled()) {
            LOGGER.info("Authentication provider: OIDC");
            environment.addActiveProfile("oidcAuth");
        } else {
            LOGGER.info("Authentication provider: default");
            environment.addActiveProfile("defaultAuth");
        }
    }

    private void addConverters(final ConfigurableEnvironment environment) {
        // Replaces the environment's conversion service, so String-to-String conversions made
        // through it are offered to PasswordConverter.
        DefaultConversionService conversionService = new DefaultConversionService();
        conversionService.addConverter(new PasswordConverter());
        environment.setConversionService(conversionService);
    }

    /**
     * Wraps the registered property sources so their values are decrypted upon retrieval. The
     * ConfigurationPropertySourcesPropertySource is skipped, as it wraps all other property sources.
     */
    private void addDecryptingPropertySource(ConfigurableEnvironment environment) {
        // replace keeps each source's name and position, so the precedence set up in
        // addPropertySources is unchanged.
        environment.getPropertySources().stream()
                .filter(propertySource -> !propertySource.getClass().getSimpleName().contains("ConfigurationPropertySourcesPropertySource"))
                .forEach(propertySource -> environment.getPropertySources()
                                                      .replace(propertySource.getName(), new PropertySourceDecrypter(propertySource)));
    }

    /**
     * Sets Jackson's process-wide default, which applies to parsers created afterwards without
     * their own constraints. Only the string-length limit comes from config; the builder fills the
     * other limits with Jackson's defaults.
     */
    public void setJacksonXlrDefaults() {
        int maxStringLength = XlrConfig.getInstance().maxStringLength();
        StreamReadConstraints constraints = StreamReadConstraints.builder()
                .maxStringLength(maxStringLength)
                .build();
        StreamReadConstraints.overrideDefaultStreamReadConstraints(constraints);
    }

    private class PasswordConverter implements ConditionalGenericConverter {

        /**
         * Filled by getConvertibleTypes; because it is a set, repeated calls still hold the single
         * String-to-String pair.
         */
        private final Set<ConvertiblePair> convertiblePairs = new HashSet<>();

        @Override
        public boolean matches(final TypeDescriptor sourceType, final TypeDescriptor targetType) {
            TypeDescriptor stringDescriptor = TypeDescriptor.valueOf(String.class);
            // Compares descriptors by reference, so it matches only when both are the same
            // instance that TypeDescriptor.valueOf(String.class) returns.
            return sourceType == stringDescriptor && targetType == stringDescriptor;
        }

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            convertiblePairs.add(new ConvertiblePair(String.class, String.class));
            return convertiblePairs;
        }

        /**
         * Decrypts the source if it is encoded and decryptable, otherwise returns it unchanged.
         */
        @Override
        public Object convert(final Object source, final TypeDescriptor sourceType, final TypeDescriptor targetType) {
            if (source == null) {
                return null;
            }

            // Values not recognised as encoded and decryptable, such as ordinary settings, are
            // returned as the original object.
            if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(source.toString())) {
                return PasswordEncrypter.getInstance().decrypt(source.toString());
            }

            return source;
        }

    }

}
