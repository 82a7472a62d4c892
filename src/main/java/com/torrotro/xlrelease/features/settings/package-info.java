/**
 * Annotates this settings package with Prefix set to xlrelease.
 */
@Prefix("xlrelease")
package com.torrotro.xlrelease.features.settings;

import com.torrotro.deployit.plugin.api.udm.Prefix;
