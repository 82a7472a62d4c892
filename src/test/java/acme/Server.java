/*
 * Declares a shared configuration type of the test plug-in with a visible URL property and a
 * hidden script location property.
 */
package acme;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.Configuration;

@Metadata(description = "A shared configuration of the test plug-in: its test accepts http URLs only.")
public class Server extends Configuration {
    @Property
    private String url;
    @Property(hidden = true)
    private String scriptLocation;
}
