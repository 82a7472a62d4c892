/*
 * Writes a configuration item to its typed JSON as a string, hiding password values. A one-off
 * converter subclass swaps each password that has a value for the mask before the base writer sees
 * it. Null and empty passwords, and every other string property, are written unchanged.
 */
package com.torrotro.xlrelease.serialization.json.utils;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.json.CiJsonWriter;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.StringWriter;

public final class CiSerializerHelper {
    private CiSerializerHelper() {
    }

    /** The typed JSON of the item, with every password that has a value replaced by the mask. */
    public static String serializeWithMaskedPasswords(ConfigurationItem ci) {
        StringWriter out = new StringWriter();
        new ConfigurationItemConverter() {
            @Override
            protected void writeStringProperty(Object value, PropertyDescriptor property, CiWriter writer) {
                // The empty-string check keeps an unset password visible as empty rather than
                // masked.
                boolean masked = property.isPassword() && value != null && !value.toString().isEmpty();
                super.writeStringProperty(masked ? PasswordVerificationUtils.PASSWORD_MASK() : value, property, writer);
            }
        }.writeCi(ci, new CiJsonWriter(new JsonWriter(out)));
        return out.toString();
    }
}
