/**
 * A small plug-in of the tests (PluginTypesTest copies it to the server's ext/): its types get the
 * "acme" prefix, their scripts are acme/<Name>.py.
 */
@Prefix("acme")
package acme;

import com.torrotro.deployit.plugin.api.udm.Prefix;
