/*
 * Stand-in for the maker's type-system base types, which cannot be had here.
 */
@Prefix("udm")
package com.torrotro.deployit.plugin.api.udm;
