/*
 * Declares a Python script task type of the test plug-in with one input property, name, and one
 * output property, greeting.
 */
package acme;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.PythonScript;

@Metadata(description = "A custom script task of the test plug-in: greets by name.")
public class Greet extends PythonScript {
    @Property(category = "input")
    private String name;
    @Property(category = "output")
    private String greeting;
}
