/**
 * The CI types of the release server get the "xlrelease" type prefix.
 */
@Prefix("xlrelease")
package com.torrotro.xlrelease;

import com.torrotro.deployit.plugin.api.udm.Prefix;
