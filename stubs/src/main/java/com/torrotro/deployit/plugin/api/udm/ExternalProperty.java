/*
 * Stand-in for the maker's type-system marker, which cannot be had here: a property value kept
 * outside the CI.
 */
package com.torrotro.deployit.plugin.api.udm;

public interface ExternalProperty {
}
