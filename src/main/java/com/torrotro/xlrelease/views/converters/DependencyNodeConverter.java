/*
 * Turns plan item ids into nodes through DependencyNodeFactory. Only when properties or extensions
 * are asked for does it load each node's release, keeping the loaded releases by id for the length
 * of one call. A NotFoundException from the factory or the release lookup sends that id to
 * archivedNode, which asks the archiving service for the fallback.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.service.ArchivingService;
import com.torrotro.xlrelease.views.DependencyNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Dependency nodes of releases, phases or tasks; the synthetic properties and extensions asked for are
 * those of each node's release. A target no live release holds gives a node with its ids, and the
 * title when its release is archived.
 */
@Component
public class DependencyNodeConverter extends BaseReleaseConverter {
    private final ReleaseRepository releaseRepository;
    private final ArchivingService archivingService;
    private final ReleaseExtensionsViewConverter releaseExtensionsViewConverter;

    public DependencyNodeConverter(ReleaseRepository releaseRepository, ArchivingService archivingService,
                                   ReleaseExtensionsViewConverter releaseExtensionsViewConverter) {
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
        this.releaseExtensionsViewConverter = releaseExtensionsViewConverter;
    }

    public List<DependencyNode> toDependencyNodes(List<String> planItemIds, List<String> properties, List<String> extensions) {
        // The release cache lives for one call and is not shared between calls.
        Map<String, Release> releases = new HashMap<>();
        return planItemIds.stream().map(id -> {
            try {
                DependencyNode node = DependencyNodeFactory.fromTargetId(id);
                // When neither properties nor extensions are asked for, no release is loaded at
                // all.
                if (!(properties == null || properties.isEmpty()) || !(extensions == null || extensions.isEmpty())) {
                    // Ids of one release share one lookup, e.g. three task ids of the same release
                    // load it once; a lookup that throws caches nothing.
                    Release release = releases.computeIfAbsent(node.getReleaseId(), releaseRepository::findById);
                    populateSyntheticProperties(release, node, properties);
                    populateExtensions(release, node, extensions);
                }
                return node;
            } catch (NotFoundException gone) {
                // A NotFoundException from the factory or from findById lands here, and the id
                // still yields a node.
                return archivedNode(id);
            }
        }).toList();
    }

    private DependencyNode archivedNode(String id) {
        DependencyNode node = new DependencyNode();
        node.setId(id);
        // The release id is derived from the id itself, since no release was loaded.
        node.setReleaseId(Ids.releaseIdFrom(id));
        // The archived flag and title are set only when the archive holds the release; otherwise
        // the node carries just its id and release id.
        if (archivingService.exists(node.getReleaseId())) {
            node.setArchived(true);
            node.setReleaseTitle(archivingService.getRelease(node.getReleaseId()).getTitle());
        }
        return node;
    }

    @Override
    public ReleaseExtensionsViewConverter getReleaseExtensionsViewConverter() {
        return releaseExtensionsViewConverter;
    }
}
