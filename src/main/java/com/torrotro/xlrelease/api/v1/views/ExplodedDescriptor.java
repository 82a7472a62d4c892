package com.torrotro.xlrelease.api.v1.views;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;

/**
 * A type descriptor to be written with the built-in properties of every CI (id, type, audit data)
 * ahead of its own.
 */
public class ExplodedDescriptor {
    private final Descriptor descriptor;

    public ExplodedDescriptor(Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }
}
