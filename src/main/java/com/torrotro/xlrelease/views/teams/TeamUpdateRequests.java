/*
 * Holds the team edits of one submission in their given order and hands them out as the immutable
 * Scala sequence that TeamUpdateRequest.validate takes.
 */
package com.torrotro.xlrelease.views.teams;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import scala.collection.immutable.Seq;
import scala.jdk.javaapi.CollectionConverters;

/**
 * The team edits submitted together, in the order they were made.
 */
public class TeamUpdateRequests {
    private final List<TeamUpdateRequest> requests;

    @JsonCreator
    public TeamUpdateRequests(@JsonProperty("requests") List<TeamUpdateRequest> requests) {
        // A missing list becomes empty, and a given list is copied, so later changes to the
        // caller's list don't reach these requests.
        this.requests = requests == null ? List.of() : new ArrayList<>(requests);
    }

    public Seq<TeamUpdateRequest> requests() {
        return CollectionConverters.asScala(requests).toSeq();
    }
}
