package com.torrotro.xlrelease.domain.events;

/**
 * Where a new release or template came from.
 */
public abstract class ReleaseCreationOrigin {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
