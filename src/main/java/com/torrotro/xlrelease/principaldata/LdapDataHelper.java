package com.torrotro.xlrelease.principaldata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.DirContextOperations;

final class LdapDataHelper {
    private static final Logger logger = LoggerFactory.getLogger(LdapDataHelper.class);

    private LdapDataHelper() {
    }

    /** The attribute's value as a string, or null when no attribute is named or the entry lacks it. */
    static String readStringAttribute(String principalName, DirContextOperations entry, String attributeName) {
        if (attributeName == null) {
            return null;
        }
        String value = entry.getStringAttribute(attributeName);
        if (value == null) {
            logger.debug("No attribute '{}' in the directory entry of '{}'", attributeName, principalName);
        }
        return value;
    }
}
