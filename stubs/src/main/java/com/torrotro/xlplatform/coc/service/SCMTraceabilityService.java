/*
 * Stand-in for the maker's source control traceability service interface, which cannot be had here.
 */
package com.torrotro.xlplatform.coc.service;

import scala.Option;

/**
 * Stores the source control data of templates.
 */
public interface SCMTraceabilityService {

    /**
     * With data: stores it, under the existing id when one is given (replacing what is there),
     * else under a new id, and returns that id. Without data: deletes the data of the existing id,
     * if any, and returns none.
     */
    Option<Integer> persistOrDelete(PersistenceParams params);
}
