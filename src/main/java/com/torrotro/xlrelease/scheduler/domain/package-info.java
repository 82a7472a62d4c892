/**
 * Annotates the scheduler domain package with the Prefix value xlrelease.
 */
@Prefix("xlrelease")
package com.torrotro.xlrelease.scheduler.domain;

import com.torrotro.deployit.plugin.api.udm.Prefix;
