/*
 * The wrapper forwards name listing and containment checks to the source it wraps. Only String
 * values are passed through the password encrypter, which decrypts them when they are encoded.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.deployit.util.PasswordEncrypter;

import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;

/**
 * Wraps a property source under its own name and decrypts the encrypted values it gives.
 */
public class PropertySourceDecrypter extends EnumerablePropertySource<PropertySource<?>> {

    public PropertySourceDecrypter(PropertySource<?> propertySource) {
        super(propertySource.getName(), propertySource);
    }

    @Override
    public String[] getPropertyNames() {
        // A source that cannot list its names reports none, yet getProperty still reads single
        // values from it.
        return source instanceof EnumerablePropertySource<?> enumerable ? enumerable.getPropertyNames() : new String[0];
    }

    @Override
    public boolean containsProperty(String name) {
        return source.containsProperty(name);
    }

    @Override
    public Object getProperty(String name) {
        Object value = source.getProperty(name);
        if (value instanceof String text) {
            try {
                PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
                // A value that is not encoded, or cannot be decrypted, is returned as it was read.
                return encrypter.isEncodedAndDecryptable(text) ? encrypter.decrypt(text) : text;
            } catch (IllegalStateException notInitialized) {
                // While the encrypter throws IllegalStateException, values are handed out as plain
                // text instead of failing the property lookup.
                return text;
            }
        }
        // Non-String values and nulls pass through unchanged.
        return value;
    }
}
