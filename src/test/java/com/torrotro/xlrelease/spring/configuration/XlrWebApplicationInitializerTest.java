/*
 * Applies the web application initializer to a bare Spring context whose environment holds one
 * encrypted and one plain property. It then checks that the initializer activates the default and
 * defaultAuth profiles, decrypts the encrypted value with the current encrypter key, leaves the
 * plain value as is, and supplies values for the HTTP/2 flag and the HTTP port.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.Map;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.Profiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XlrWebApplicationInitializerTest {

    @Test
    void activatesTheProfilesAddsTheConfigurationAndDecryptsEncryptedProperties() throws Exception {
        // The value must be encrypted with the same key the initializer uses to decrypt it, so the
        // encrypter is initialised here first.
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        String encrypted = PasswordEncrypter.getInstance().encrypt("s3cret");
        GenericApplicationContext context = new GenericApplicationContext();
        ConfigurableEnvironment environment = context.getEnvironment();
        // addFirst puts the test source ahead of the other sources, so its values take precedence.
        environment.getPropertySources().addFirst(new MapPropertySource("test", Map.of("db.password", encrypted, "db.user", "release")));

        new XlrWebApplicationInitializer().initialize(context);

        assertTrue(environment.acceptsProfiles(Profiles.of("default")) && environment.acceptsProfiles(Profiles.of("defaultAuth")));
        assertEquals("s3cret", environment.getProperty("db.password"));
        assertEquals("release", environment.getProperty("db.user"));
        // Neither of these keys is in the test source, so the initializer must be what supplies
        // them.
        assertEquals("false", environment.getProperty("xl.server.http2.enabled"));
        assertEquals("5516", environment.getProperty("http.port"));
    }
}
