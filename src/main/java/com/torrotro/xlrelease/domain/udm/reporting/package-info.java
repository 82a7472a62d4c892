/**
 * The reporting records; their types are named "udm.&lt;Name&gt;Record".
 */
@Prefix("udm")
package com.torrotro.xlrelease.domain.udm.reporting;

import com.torrotro.deployit.plugin.api.udm.Prefix;
