/*
 * Declares a script value provider type of the test plug-in with one configurable string property,
 * prefix.
 */
package acme;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;

@Metadata(description = "A value provider of the test plug-in: two values with a prefix.")
public class Choices extends ScriptValueProviderConfiguration {
    @Property
    private String prefix;
}
