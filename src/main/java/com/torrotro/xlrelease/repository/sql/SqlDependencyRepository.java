/*
 * Replaces dependencies held inside the gate tasks of an in-memory release, then saves the whole
 * release document once through ReleaseDocuments. The parent id of each dependency id names its
 * gate task. The entry in that gate's list that has the same id is swapped for the new object.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.DependencyRepository;
import com.torrotro.xlrelease.repository.Ids;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Repository;

import scala.collection.immutable.Seq;
import scala.jdk.javaapi.CollectionConverters;

@Repository
@IsTransactional
public class SqlDependencyRepository implements DependencyRepository {
    private final ReleaseDocuments documents;

    public SqlDependencyRepository(ReleaseDocuments documents) {
        this.documents = documents;
    }

    @Override
    public void update(Release release, Seq<Dependency> dependencies) {
        for (Dependency dependency : CollectionConverters.asJava(dependencies)) {
            // A parent task that is missing or is not a gate raises not-found. Because the save
            // comes after the loop, nothing is stored in that case.
            if (!(release.getTask(Ids.getParentId(dependency.getId())) instanceof GateTask gate)) {
                throw ReleaseDocuments.notFound(dependency.getId());
            }
            List<Dependency> gateDependencies = gate.getDependencies();
            // Every entry with an equal id is replaced. A dependency whose id is not already in
            // the gate's list is not added.
            for (int i = 0; i < gateDependencies.size(); i++) {
                if (Objects.equals(gateDependencies.get(i).getId(), dependency.getId())) {
                    gateDependencies.set(i, dependency);
                }
            }
        }
        // A single save covers all replacements made in the loop.
        documents.update(release);
    }
}
