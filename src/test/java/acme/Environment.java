/*
 * Declares a configuration facet type of the test plug-in with a visible boolean property, ready,
 * and a hidden script location property.
 */
package acme;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.facet.ConfigurationFacet;

@Metadata(description = "A facet of the test plug-in: its check passes when it is ready.")
public class Environment extends ConfigurationFacet {
    @Property
    private boolean ready;
    @Property(hidden = true)
    private String scriptLocation;
}
