/*
 * Interface with setters for a ResolverRepository, a proxy-initialized flag and a list of
 * preinitialized method names, plus a getter for a ResolvableConfigurationItemReference.
 */
package com.torrotro.xlrelease.repository.proxy;

import com.torrotro.xlrelease.serialization.json.repository.ResolverRepository;

import java.util.List;

public interface ResolvableLazyConfigurationItem {

    void set$resolverRepository(final ResolverRepository resolverRepository);

    void set$proxyInstanceInitialized(final boolean proxyInstanceInitialized);

    void set$preinitializedMethods(final List<String> methods);

    ResolvableConfigurationItemReference get$resolvableConfigurationItemReference();

}
