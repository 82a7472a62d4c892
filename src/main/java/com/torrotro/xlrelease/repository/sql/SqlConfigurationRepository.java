/*
 * Stores configuration and settings CIs, one row each, in XLR_CONFIGURATIONS. Their uids come from
 * the CI_UID counter that ReleaseDocuments also uses. Each read turns the JSON back into a CI with
 * references resolved through this same repository. Type queries match the type and all of its
 * subtypes, oldest uid first. Folder queries match a folder id, its ancestors and the items
 * without a folder. getAllMappedReferences finds users of a configuration by searching the stored
 * JSON text for its quoted id.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plumbing.serialization.ResolutionContext;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.utils.TenantContext;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * A configuration or settings item is a row of XLR_CONFIGURATIONS: the CI as JSON, with its type,
 * folder and title (of a shared configuration) in columns. References of a stored item to other
 * configurations are resolved from this repository.
 */
@Repository
@IsTransactional
public class SqlConfigurationRepository implements ConfigurationRepository {
    /** The counter of the CI uids. */
    private static final String UID_SEQUENCE = "CI_UID";

    private final JdbcTemplate jdbcTemplate;
    private final Sequences sequences;
    /**
     * Built around this repository, so references inside a read item are resolved from this table.
     */
    private final ConfigurationReferences references = new ConfigurationReferences(this);

    public SqlConfigurationRepository(JdbcTemplate xlrRepositoryJdbcTemplate, Sequences sequences) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
        this.sequences = sequences;
    }

    @Override
    public <T extends BaseConfiguration> T read(String id) {
        // When several rows match, the first one returned is used.
        List<String> contents = jdbcTemplate.queryForList("SELECT CONTENT FROM XLR_CONFIGURATIONS WHERE CI_ID = ?", String.class, id);
        if (contents.isEmpty()) {
            throw new NotFoundException("Configuration %s not found", id);
        }
        return fromJson(contents.get(0));
    }

    @Override
    public boolean exists(String id) {
        Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_CONFIGURATIONS WHERE CI_ID = ?", Integer.class, id);
        return count != null && count > 0;
    }

    @Override
    public <T extends BaseConfiguration> List<T> findAllByType(Type type) {
        // The empty condition places no limit on the folder.
        return query(type, null, "", List.of());
    }

    @Override
    public List<Configuration> findAllByTypeAndTitle(Type type, String title, String folderId, boolean folderOnly) {
        // With no folder id, folderOnly limits the result to items without a folder, and otherwise
        // the folder is not checked at all. With folder "F", folderOnly gives only F, and
        // otherwise F plus items without a folder, but not F's ancestors.
        if (folderId == null) {
            return query(type, title, folderOnly ? " AND FOLDER_ID IS NULL" : "", List.of());
        }
        return query(type, title, folderOnly ? " AND FOLDER_ID = ?" : " AND (FOLDER_ID = ? OR FOLDER_ID IS NULL)", List.of(folderId));
    }

    @Override
    public List<Configuration> findAllByTypeInCurrentTenant(Type type) {
        // A tenant other than the system tenant always gets an empty, mutable list.
        return TenantContext.isSystemTenant() ? query(type, null, "", List.of()) : new ArrayList<>();
    }

    @Override
    public List<Configuration> findAllByTypeAndFolderTree(Type type, String folderId) {
        if (folderId == null) {
            return query(type, null, " AND FOLDER_ID IS NULL", List.of());
        }
        // For "A/B/C" this gives "A/B/C", "A/B" and "A"; items of these folders and items without
        // a folder all match.
        List<String> folders = selfAndParents(folderId);
        return query(type, null, " AND (FOLDER_ID IN (" + placeholders(folders.size()) + ") OR FOLDER_ID IS NULL)", folders);
    }

    @Override
    public List<Configuration> findByIds(List<String> ids) {
        // An empty list returns early, because "IN ()" would not be valid SQL.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        Map<String, String> contentById = new LinkedHashMap<>();
        jdbcTemplate.query("SELECT CI_ID, CONTENT FROM XLR_CONFIGURATIONS WHERE CI_ID IN (" + placeholders(ids.size()) + ")",
                rs -> {
                    contentById.put(rs.getString(1), rs.getString(2));
                }, ids.toArray());
        // Results follow the order of the given ids, not the row order. Ids without a row are
        // skipped, and an id given twice yields its item twice.
        return ids.stream().filter(contentById::containsKey).map(id -> this.<Configuration>fromJson(contentById.get(id))).collect(Collectors.toList());
    }

    @Override
    public <T extends Configuration> Optional<T> findFirstByType(Type type, ResolutionContext context) {
        // The folder of the context is searched first, then each ancestor up to the top; the first
        // folder with a match wins, and within it the oldest uid. When no folder matches, or the
        // context has no folder, an item without a folder is taken. Items in other folders are
        // never found.
        List<String> folders = context == null || context.folderId() == null ? List.of() : selfAndParents(context.folderId());
        for (String folder : folders) {
            Optional<T> found = this.<T>query(type, null, " AND FOLDER_ID = ?", List.of(folder)).stream().findFirst();
            if (found.isPresent()) {
                return found;
            }
        }
        return this.<T>query(type, null, " AND FOLDER_ID IS NULL", List.of()).stream().findFirst();
    }

    @Override
    public String getAllMappedReferences(String configurationId) {
        // Searching for the id with its quotes keeps "x/ab" from matching "x/abc". Quotes,
        // backslashes and LIKE wildcards are escaped, the last with '!' as the ESCAPE clause says.
        String pattern = "%" + likeEscaped(jsonString(configurationId)) + "%";
        StringWriter out = new StringWriter();
        JsonWriter json = new JsonWriter(out).array();
        // Releases come first and configurations after, each sorted by id; the configuration's own
        // row is left out.
        jdbcTemplate.query("SELECT RELEASE_ID, TITLE FROM XLR_RELEASES WHERE CONTENT LIKE ? ESCAPE '!' ORDER BY RELEASE_ID",
                rs -> {
                    json.object().key("id").value(rs.getString(1)).key("title").value(rs.getString(2)).endObject();
                }, pattern);
        jdbcTemplate.query("SELECT CI_ID, TITLE FROM XLR_CONFIGURATIONS WHERE CONTENT LIKE ? ESCAPE '!' AND CI_ID <> ? ORDER BY CI_ID",
                rs -> {
                    json.object().key("id").value(rs.getString(1)).key("title").value(rs.getString(2)).endObject();
                }, pattern, configurationId);
        json.endArray();
        return out.toString();
    }

    @Override
    public void create(BaseConfiguration ci) {
        // A CI without an id is rejected before the table is touched.
        checkArgument(ci.getId() != null, "A configuration needs an id");
        if (exists(ci.getId())) {
            throw new ItemAlreadyExistsException("Configuration %s already exists", ci.getId());
        }
        // The uid is taken in its own committed transaction, so an insert that fails afterwards
        // leaves a gap in the uids.
        jdbcTemplate.update("INSERT INTO XLR_CONFIGURATIONS (CI_ID, CI_UID, CI_TYPE, FOLDER_ID, TITLE, CONTENT) VALUES (?, ?, ?, ?, ?, ?)",
                ci.getId(), sequences.next(UID_SEQUENCE), ci.getType().toString(), ci.getFolderId(), titleOf(ci), CiJsonStorage.toJson(ci));
    }

    @Override
    public <T extends BaseConfiguration> T update(T ci) {
        // CI_UID is left unchanged, so the uid order of the queries stays the order of creation.
        int updated = jdbcTemplate.update("UPDATE XLR_CONFIGURATIONS SET CI_TYPE = ?, FOLDER_ID = ?, TITLE = ?, CONTENT = ? WHERE CI_ID = ?",
                ci.getType().toString(), ci.getFolderId(), titleOf(ci), CiJsonStorage.toJson(ci), ci.getId());
        if (updated == 0) {
            throw new NotFoundException("Configuration %s not found", ci.getId());
        }
        return ci;
    }

    @Override
    public void delete(String id) {
        // Deleting an id that has no row does nothing and raises no error.
        jdbcTemplate.update("DELETE FROM XLR_CONFIGURATIONS WHERE CI_ID = ?", id);
    }

    /** The items of the type or a sub-type (with the title, when given) that match the condition, oldest first. */
    private <T extends BaseConfiguration> List<T> query(Type type, String title, String condition, List<String> conditionArgs) {
        List<String> types = new ArrayList<>();
        types.add(type.toString());
        DescriptorRegistry.getSubtypes(type).forEach(subtype -> types.add(subtype.toString()));
        // The bind arguments must follow the order of the placeholders: the types first, then the
        // title, then the arguments of the condition.
        List<Object> args = new ArrayList<>(types);
        StringBuilder sql = new StringBuilder("SELECT CONTENT FROM XLR_CONFIGURATIONS WHERE CI_TYPE IN (" + placeholders(types.size()) + ")");
        if (title != null) {
            sql.append(" AND TITLE = ?");
            args.add(title);
        }
        // The condition is added after the title, so its placeholders come after the title
        // argument.
        sql.append(condition).append(" ORDER BY CI_UID");
        args.addAll(conditionArgs);
        return jdbcTemplate.query(sql.toString(), (rs, row) -> this.<T>fromJson(rs.getString(1)), args.toArray());
    }

    private <T extends BaseConfiguration> T fromJson(String json) {
        return CiJsonStorage.fromJson(json, references);
    }

    private static String titleOf(BaseConfiguration ci) {
        return ci instanceof Configuration configuration ? configuration.getTitle() : null;
    }

    private static List<String> selfAndParents(String id) {
        List<String> ids = new ArrayList<>();
        // Each step cuts off the last "/" segment: "a/b/c" gives "a/b/c", "a/b", "a"; an empty id
        // gives an empty list.
        for (String current = id; !current.isEmpty(); current = current.contains("/") ? current.substring(0, current.lastIndexOf('/')) : "") {
            ids.add(current);
        }
        return ids;
    }

    private static String placeholders(int count) {
        // A count of 0 gives an empty string.
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    /** The value as the stored JSON writes it, quotes included. */
    private static String jsonString(String value) {
        StringWriter out = new StringWriter();
        // Writes a one-element array and strips the brackets, so abc becomes "abc", quoted and
        // escaped as the stored JSON writes it.
        new JsonWriter(out).array().value(value).endArray();
        return out.toString().substring(1, out.toString().length() - 1);
    }

    private static String likeEscaped(String text) {
        // '!' is doubled first, so the escapes added after it are not doubled again; a_b% becomes
        // a!_b!%.
        return text.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }
}
