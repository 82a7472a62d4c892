package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * A task group whose tasks run one after another, in their order.
 */
@Metadata(description = "A group of tasks that run one after another.")
public class SequentialGroup extends TaskGroup {
}
