package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Link;

/**
 * The links between the tasks of parallel groups, in the documents of their releases. The id of a
 * link is a child of the id of its parallel group.
 */
public interface LinkRepository {

    /** @throws com.torrotro.deployit.exception.NotFoundException when there is no link with the id */
    Link findById(String linkId);

    void create(Link link);

    void delete(Link link);
}
