package com.torrotro.xlrelease.domain.variables.reference;

/**
 * A place where a variable is used through the variable mapping of a CI: the CI and one of its
 * properties, into which the variable's value is written when it is resolved.
 * <p>
 * Its constructor {@code (Release ci, String propertyName, CiProperty property)} waits for
 * {@code repository.CiProperty}.
 */
public class VariableMappingUsagePoint {
}
