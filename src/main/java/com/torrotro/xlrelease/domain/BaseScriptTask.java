package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * A task that runs a script: it is automated, and a running one can be aborted.
 */
@Metadata(virtual = true, description = "A task that runs a script.")
public abstract class BaseScriptTask extends Task {
    protected BaseScriptTask() {
        automated = true;
    }
}
