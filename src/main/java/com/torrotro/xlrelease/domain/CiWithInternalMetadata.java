package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Map;

/**
 * A configuration item that carries internal metadata next to its properties: the results of
 * the decorators that ran on it, keyed by decorator name. It is written with the CI, never read
 * back into properties.
 */
public interface CiWithInternalMetadata extends ConfigurationItem {
    Map<String, Object> get$metadata();
}
