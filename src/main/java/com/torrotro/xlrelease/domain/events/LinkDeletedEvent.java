/*
 * An event that holds a single Link; two such events are equal when their links are equal.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Link;

public class LinkDeletedEvent extends XLReleaseEvent {
    private final Link link;

    public LinkDeletedEvent(Link link) {
        this.link = link;
    }

    public Link link() {
        return link;
    }
}
