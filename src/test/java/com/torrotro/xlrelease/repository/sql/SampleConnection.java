/*
 * Gives the configuration tests a type whose password must be stored encrypted and whose proxy
 * field points to another stored configuration of the same type.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.Configuration;

@Metadata(description = "A shared configuration with a password and a reference to another one. Used by the tests.")
public class SampleConnection extends Configuration {
    @Property(password = true)
    String password;
    /**
     * Read back as a stored configuration of its own, with its own title.
     */
    @Property
    SampleConnection proxy;

    public SampleConnection() {
    }
}
