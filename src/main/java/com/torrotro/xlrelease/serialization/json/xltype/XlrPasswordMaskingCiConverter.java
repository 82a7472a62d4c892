/*
 * Converter that masks password values while CIs are written.
 */
package com.torrotro.xlrelease.serialization.json.xltype;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

/**
 * Writes CIs with every password that has a value replaced by the mask.
 */
public class XlrPasswordMaskingCiConverter extends ConfigurationItemConverter {

    @Override
    protected void writeStringProperty(Object value, PropertyDescriptor property, CiWriter writer) {
        // Null and empty passwords and every non-password string are passed through unchanged.
        boolean masked = property.isPassword() && value != null && !value.toString().isEmpty();
        super.writeStringProperty(masked ? PasswordVerificationUtils.PASSWORD_MASK() : value, property, writer);
    }
}
