/*
 * Deep-copies configuration items by feeding the source through CiMemoryReader into a
 * ConfigurationItemConverter, then resolving references against an in-memory, read-only repository
 * of the items CiHelper reports as external references. Before reading, nested items with a null
 * id get a temporary random id. Afterwards those ids are set back to null on both the source and
 * the copy, so the source's nested ids are altered only while a clone runs. cloneAs follows the
 * same steps but reads the source as another type.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.utils.CiHelper;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import io.micrometer.core.annotation.Timed;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public class CiCloneHelper {

    /**
     * Same steps as cloneCi, except the reader reports targetType and exposes only the target
     * properties that the source also has. The cast to R is unchecked, so a type mismatch shows up
     * as a ClassCastException where the caller uses the result.
     */
    @Timed
    public static <R extends ConfigurationItem, T extends ConfigurationItem> R cloneAs(T ci, Type targetType) {
        Map<String, ConfigurationItem> cisWithRewrittenNullId = replaceNullIds(ci);
        InMemoryRepository externalReferences = new InMemoryRepository(CiHelper.getExternalReferences(ci));
        ConfigurationItemConverter ciConverter = new ConfigurationItemConverter();
        CiReader ciReader = new CiMemoryReader(ci, targetType);
        R clonedCi = (R) ciConverter.readCi(ciReader);
        // Runs after readCi has built the copy; references are looked up by id in
        // externalReferences only.
        ciConverter.resolveReferences(externalReferences);
        // The source is restored first. The copy needs the same step because its nested items took
        // their ids from the reader, so they carry the same temporary ids.
        nullifyReplacedIds(ci, cisWithRewrittenNullId);
        nullifyReplacedIds(clonedCi, cisWithRewrittenNullId);
        return clonedCi;
    }

    @Timed
    public static <T extends ConfigurationItem> T cloneCi(T ci) {
        // Nested CIs without an id get a temporary random id for the duration of the clone
        Map<String, ConfigurationItem> cisWithRewrittenNullId = replaceNullIds(ci);
        InMemoryRepository externalReferences = new InMemoryRepository(CiHelper.getExternalReferences(ci));
        ConfigurationItemConverter ciConverter = new ConfigurationItemConverter();
        CiReader ciReader = new CiMemoryReader(ci);
        // The one-argument reader keeps the source's own type, which the unchecked cast to T
        // relies on.
        T clonedCi = (T) ciConverter.readCi(ciReader);
        ciConverter.resolveReferences(externalReferences);
        //Nullify previously replaced nested ids
        nullifyReplacedIds(ci, cisWithRewrittenNullId);
        nullifyReplacedIds(clonedCi, cisWithRewrittenNullId);
        return clonedCi;
    }

    @Timed
    public static <T extends ConfigurationItem> List<T> cloneCis(List<T> ciList) {
        // Each element is cloned on its own, in list order; an empty list gives an empty list.
        return ciList.stream().map(CiCloneHelper::cloneCi).collect(Collectors.toList());
    }

    /**
     * Method replaces null nested Ids with random UUIDs and returns a Mapping containing the replaced CIs
     */
    private static Map<String, ConfigurationItem> replaceNullIds(ConfigurationItem parentCi) {
        Map<String, ConfigurationItem> replaced = new HashMap<>();

        // Only nested items lacking an id are touched; items that already have one keep it and are
        // not recorded.
        CiHelper.getNestedCis(parentCi).stream().filter(ci -> ci.getId() == null).forEach(ci -> {
            // A random UUID is unlikely to clash with real ids, and keying the map by it lets
            // nullifyReplacedIds recognise these items later.
            String temporaryId = UUID.randomUUID().toString();
            ci.setId(temporaryId);
            replaced.put(temporaryId, ci);
        });
        return replaced;
    }

    /**
     * Method sets the Ids of *nested* CIs that were given a temporary Id back to null
     *
     * @param parentCi      this cI
     * @param replacedIdMap map that contains the temporary IDs
     */
    private static void nullifyReplacedIds(ConfigurationItem parentCi, Map<String, ConfigurationItem> replacedIdMap) {
        CiHelper.getNestedCis(parentCi).forEach((ci) -> {
            // Matching is by id rather than by object. That lets the same map restore the copy,
            // whose nested objects are different instances carrying the same temporary ids.
            if (replacedIdMap.containsKey(ci.getId())) {
                ci.setId(null);
            }
        });
    }


    /**
     * Read-only lookup by id over a fixed set of items; every write, move, rename and search
     * method throws RuntimeException.
     */
    static class InMemoryRepository implements Repository {
        private final Map<String, ConfigurationItem> cis;

        InMemoryRepository(Collection<ConfigurationItem> cis) {
            this.cis = new HashMap<>(cis.size());
            // When items share an id, only the last one seen is kept.
            cis.forEach(ci -> this.cis.put(ci.getId(), ci));
        }

        @Override
        public boolean exists(String id) {
            return cis.containsKey(id);
        }

        @Override
        public <T extends ConfigurationItem> T read(String id) {
            return (T) cis.get(id);
        }

        @Override
        public <T extends ConfigurationItem> List<T> read(final List<String> ids, final Integer depth) {
             // Unknown ids are dropped rather than kept as nulls, depth is ignored, and results
             // follow the order of ids.
             return ids.stream().map(this::<T>read).filter(Objects::nonNull).collect(Collectors.toList());
        }

        @Override
        public <T extends ConfigurationItem> void create(final T[] entity) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public <T extends ConfigurationItem> void update(final T[] entity) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public <T extends ConfigurationItem> void createOrUpdate(final T[] entity) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public void delete(final String... id) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public void move(final String id, final String newId) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public void rename(final String id, final String newName) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public <T extends ConfigurationItem> List<T> search(final Type type) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public <T extends ConfigurationItem> List<T> search(final Type type, final String parent) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }
    }

}
