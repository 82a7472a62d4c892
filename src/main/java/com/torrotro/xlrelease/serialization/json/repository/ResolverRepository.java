package com.torrotro.xlrelease.serialization.json.repository;

/**
 * The repository a lazily loaded CI proxy loads itself from on first access. No proxy is built
 * yet, so it declares no lookup of its own.
 */
public interface ResolverRepository {
}
