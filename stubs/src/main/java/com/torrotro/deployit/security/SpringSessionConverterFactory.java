// Stand-in for the maker's hook that (de)serializes the attributes of stored sessions; nothing here implements it.
package com.torrotro.deployit.security;

import org.springframework.core.convert.converter.Converter;

public interface SpringSessionConverterFactory {
    Converter<Object, byte[]> buildSerializer(ClassLoader classLoader);

    Converter<byte[], Object> buildDeserializer(ClassLoader classLoader);
}
