/*
 * Creates one Link through its type descriptor when the builder is made, then lets each
 * with-method set one field on that same instance and return the builder. build hands out that
 * instance, so calling build twice returns the same object and later with-calls still change it.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Link;
import com.torrotro.xlrelease.domain.Task;

/**
 * Builds a {@link Link} between two tasks of a parallel group.
 */
public class LinkBuilder {
    private final Link link;

    private LinkBuilder() {
        // Created with a null id; withId sets the id afterwards.
        this.link = Type.valueOf(Link.class).getDescriptor().newInstance(null);
    }

    public static LinkBuilder newLink() {
        return new LinkBuilder();
    }

    public LinkBuilder withId(String id) {
        link.setId(id);
        return this;
    }

    public LinkBuilder withSource(Task source) {
        link.setSource(source);
        return this;
    }

    public LinkBuilder withTarget(Task target) {
        link.setTarget(target);
        return this;
    }

    public Link build() {
        return link;
    }
}
