/*
 * Keeps the links of parallel groups inside the document of the release that holds the group. The
 * parent id of a link id names its group. Writes take one of two paths. A link whose group is
 * attached to a release changes that in-memory release and saves it with update. Any other link
 * loads the stored release by id through modify and changes the stored group.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Link;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.LinkRepository;

import java.util.Objects;

import org.springframework.stereotype.Repository;

/**
 * The links are stored with the release of their parallel group, as that group holds them in
 * memory; a link without its group is added to, or removed from, the stored group with its id.
 */
@Repository
@IsTransactional
public class SqlLinkRepository implements LinkRepository {
    private final ReleaseDocuments documents;

    public SqlLinkRepository(ReleaseDocuments documents) {
        this.documents = documents;
    }

    @Override
    public Link findById(String linkId) {
        // An empty lookup and a task that is not a parallel group both raise not-found.
        if (!(documents.findTask(Ids.getParentId(linkId)).orElse(null) instanceof ParallelGroup group)) {
            throw ReleaseDocuments.notFound(linkId);
        }
        return group.getLinks().stream()
                .filter(link -> linkId.equals(link.getId()))
                .findFirst()
                .orElseThrow(() -> ReleaseDocuments.notFound(linkId));
    }

    @Override
    public void create(Link link) {
        ParallelGroup group = link.getParallelGroup();
        // Both the group and its release must be present to take the in-memory path.
        if (group != null && group.getRelease() != null) {
            // This check uses Link equality and prevents adding the same link twice.
            if (!group.getLinks().contains(link)) {
                group.getLinks().add(link);
            }
            documents.update(group.getRelease());
        } else {
            documents.modify(Ids.releaseIdFrom(link.getId()), release -> {
                ParallelGroup stored = groupIn(release, link.getId());
                // Replacing by id keeps one entry per id, and the new link goes to the end.
                stored.getLinks().removeIf(existing -> Objects.equals(existing.getId(), link.getId()));
                stored.getLinks().add(link);
                // The caller's link now points to the stored group, which connects it for later
                // calls.
                link.setParallelGroup(stored);
                return link;
            });
        }
    }

    @Override
    public void delete(Link link) {
        ParallelGroup group = link.getParallelGroup();
        if (group != null && group.getRelease() != null) {
            // Removal here matches by id, not by Link equality.
            group.getLinks().removeIf(existing -> Objects.equals(existing.getId(), link.getId()));
            documents.update(group.getRelease());
        } else {
            // A missing group raises not-found, while a link absent from the group is a no-op.
            documents.modify(Ids.releaseIdFrom(link.getId()),
                    release -> groupIn(release, link.getId()).getLinks().removeIf(existing -> Objects.equals(existing.getId(), link.getId())));
        }
    }

    private static ParallelGroup groupIn(Release release, String linkId) {
        if (release.getTask(Ids.getParentId(linkId)) instanceof ParallelGroup group) {
            return group;
        }
        throw ReleaseDocuments.notFound(linkId);
    }
}
