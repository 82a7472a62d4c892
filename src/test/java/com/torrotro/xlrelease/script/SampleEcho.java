package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.PythonScript;

/** A custom script type of the tests: its script, xlrelease/SampleEcho.py, echoes its inputs. */
@Metadata(description = "Echoes its input. Used by the tests.")
public class SampleEcho extends PythonScript {
    @Property(category = "input")
    private String msg;
    @Property(category = "input", password = true)
    private String secret;
    @Property(category = "output")
    private String answer;

    public SampleEcho() {
    }
}
