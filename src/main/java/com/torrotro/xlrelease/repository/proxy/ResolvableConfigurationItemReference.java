package com.torrotro.xlrelease.repository.proxy;

/**
 * The reference a lazily loaded CI proxy resolves from its resolver repository. No proxy is built
 * yet, so it declares no member of its own.
 */
public interface ResolvableConfigurationItemReference {
}
