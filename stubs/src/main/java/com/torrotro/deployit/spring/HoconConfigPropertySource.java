/*
 * Stand-in for the maker's Spring property source over Typesafe Config, which cannot be had here:
 * property names are HOCON paths.
 */
package com.torrotro.deployit.spring;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigValueType;

import org.springframework.core.env.EnumerablePropertySource;

public class HoconConfigPropertySource extends EnumerablePropertySource<Config> {

    public HoconConfigPropertySource(String name, Config config) {
        super(name, config);
    }

    @Override
    public String[] getPropertyNames() {
        return source.entrySet().stream().map(entry -> entry.getKey()).toArray(String[]::new);
    }

    @Override
    public Object getProperty(String name) {
        try {
            if (!source.hasPath(name)) {
                return null;
            }
            var value = source.getValue(name);
            return value.valueType() == ConfigValueType.LIST || value.valueType() == ConfigValueType.OBJECT
                    ? value.unwrapped() : String.valueOf(value.unwrapped());
        } catch (ConfigException.BadPath e) {
            return null;
        }
    }
}
