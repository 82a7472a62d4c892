/*
 * Stand-in for the maker's source control traceability persistence parameters, which cannot be had here.
 */
package com.torrotro.xlplatform.coc.service;

import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData;

import scala.Option;

/**
 * What to store: the id of the data already stored (none for new data) and the data (none to
 * delete the stored data).
 */
public record PersistenceParams(Option<Integer> existingId, Option<SCMTraceabilityData> data) {
    public PersistenceParams {
        existingId = existingId == null ? Option.empty() : existingId;
        data = data == null ? Option.empty() : data;
    }
}
