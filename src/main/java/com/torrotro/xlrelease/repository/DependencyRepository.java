package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.Release;

import scala.collection.immutable.Seq;

/**
 * The dependencies of the gates, in the documents of their releases.
 */
public interface DependencyRepository {

    /** Stores the release with these dependencies of its gates, as they are now (e.g. with their targets resolved). */
    void update(Release release, Seq<Dependency> dependencies);
}
