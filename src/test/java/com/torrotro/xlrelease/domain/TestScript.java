/*
 * Gives the tests a script type with two input properties, one of them a password, and one output
 * property.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

@Metadata(description = "A plugin script type of the tests.")
public class TestScript extends PythonScript {
    @Property(category = "input")
    String url;
    @Property(category = "input", password = true)
    String token;
    @Property(category = "output")
    String result;
}
