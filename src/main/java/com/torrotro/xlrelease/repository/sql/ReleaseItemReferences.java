/*
 * Resolves a CI id first against the items nested in stored releases, then against shared
 * configurations through the inherited lookups. The constructor hands this instance to
 * CiDeserializer, so deserialized CI JSON resolves its references here. A lookup turns the id into
 * its release id, reads that whole release and scans its nested CIs for an equal id.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.serialization.json.jackson.CiDeserializer;
import com.torrotro.xlrelease.utils.CiHelper;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * The items of the stored releases (phases, tasks, variables...), then the shared configurations:
 * what the references in the CI JSON of the REST calls are resolved with.
 */
@Component
public class ReleaseItemReferences extends ConfigurationReferences {
    private final ReleaseDocuments documents;

    public ReleaseItemReferences(ReleaseDocuments documents, ConfigurationRepository configurations) {
        super(configurations);
        this.documents = documents;
        // Sets this instance as the references that CiDeserializer works with.
        CiDeserializer.setReferences(this);
    }

    @Override
    public boolean exists(String id) {
        // An id from which no release id can be taken, or which no release item has, falls through
        // to the configuration table.
        return releaseItem(id).isPresent() || super.exists(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T read(String id) {
        return releaseItem(id).map(item -> (T) item).orElseGet(() -> super.read(id));
    }

    private Optional<ConfigurationItem> releaseItem(String id) {
        // Each call reads and parses the whole release, which also reads other releases to resolve
        // dependency targets, and then scans every nested CI.
        return ReleaseDocuments.releaseIdOf(id).flatMap(documents::find)
                .flatMap(release -> CiHelper.getNestedCis(release).stream().filter(item -> id.equals(item.getId())).findFirst());
    }
}
