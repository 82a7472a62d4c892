package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * A script task whose script (its "script" property) the user writes, so creating one or changing
 * its script needs the permission to create and edit scripts; the script may hold variables.
 */
@Metadata(virtual = true, description = "A script task whose script may hold variables.")
public abstract class ResolvableScriptTask extends BaseScriptTask {
    protected ResolvableScriptTask() {
    }
}
