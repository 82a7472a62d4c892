/*
 * Stand-in for the maker's password-encrypting CI converter, which cannot be had here: password
 * properties are written encrypted and decrypted when read.
 */
package com.torrotro.deployit.core.xml;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

public class PasswordEncryptingCiConverter extends ConfigurationItemConverter {

    @Override
    protected void writeStringProperty(Object value, PropertyDescriptor property, CiWriter writer) {
        if (property.isPassword() && value != null) {
            writer.valueAsString(PasswordEncrypter.getInstance().ensureEncrypted(value.toString()));
        } else {
            super.writeStringProperty(value, property, writer);
        }
    }

    /** An encrypted value that cannot be decrypted throws IllegalArgumentException. */
    @Override
    protected void readStringProperty(ConfigurationItem ci, PropertyDescriptor property, CiReader reader) {
        String value = reader.getStringValue();
        if (property.isPassword() && value != null) {
            property.set(ci, PasswordEncrypter.getInstance().decrypt(value));
        } else {
            super.readStringProperty(ci, property, reader);
        }
    }
}
