package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.utils.IdUtils;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * The stored releases and templates: one row of XLR_RELEASES each, whose CONTENT is the JSON of the
 * release with all it holds, and the tags of the release and of its tasks.
 * <p>
 * A document refers to CIs outside itself in two ways. References to shared configurations are
 * read through the configuration repository. The dependencies of its gates may target a release,
 * phase or task of another release: that target is stored as its id, and when the release is read
 * it is looked up in the document of its own release, read without following the dependencies of
 * that one in turn. A reference to something that is no longer there is left unset, so a release
 * can always be read.
 */
@Component
public class ReleaseDocuments {
    private static final Logger logger = LoggerFactory.getLogger(ReleaseDocuments.class);

    private static final JsonMapper MAPPER = JsonMapper.builder().build();
    private static final String UID_SEQUENCE = "CI_UID";
    private static final String DEPENDENCY_TARGET = "target";
    private static final String CONFIGURATION_ROOT = Metadata.ConfigurationItemRoot.CONFIGURATION.getRootNodeName() + "/";

    private final JdbcTemplate jdbcTemplate;
    private final Sequences sequences;
    private final ConfigurationRepository configurationRepository;

    public ReleaseDocuments(JdbcTemplate xlrRepositoryJdbcTemplate, Sequences sequences, ConfigurationRepository configurationRepository) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
        this.sequences = sequences;
        this.configurationRepository = configurationRepository;
    }

    /** The release with the id; throws NotFoundException when there is none. */
    public Release read(String releaseId) {
        return find(releaseId).orElseThrow(() -> notFound(releaseId));
    }

    public Optional<Release> find(String releaseId) {
        return find(releaseId, false, true);
    }

    /**
     * Reads the release, locked until the end of the transaction, lets the change work on it and
     * stores it; gives back what the change gives.
     */
    public <T> T modify(String releaseId, Function<Release, T> change) {
        Release release = find(releaseId, true, true).orElseThrow(() -> notFound(releaseId));
        T result = change.apply(release);
        update(release);
        return result;
    }

    /** The task with the id, with its whole release; throws NotFoundException when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends Task> T readTask(String taskId) {
        return (T) findTask(taskId).orElseThrow(() -> notFound(taskId));
    }

    public Optional<Task> findTask(String taskId) {
        return releaseIdOf(taskId).flatMap(this::find).map(release -> release.getTask(taskId));
    }

    /**
     * The release, phase or task with the id, with its release. That release is read without the
     * targets of its own dependencies on other releases.
     */
    public Optional<PlanItem> findPlanItem(String id) {
        return releaseIdOf(id).flatMap(releaseId -> find(releaseId, false, false)).map(release -> planItemIn(release, id));
    }

    public boolean exists(String releaseId) {
        return releaseId != null && count("SELECT COUNT(*) FROM XLR_RELEASES WHERE RELEASE_ID = ?", releaseId) > 0;
    }

    /** Stores a new release and gives it its uid. */
    public void insert(Release release) {
        if (exists(release.getId())) {
            throw new IllegalArgumentException(String.format("Release [%s] already exists", release.getId()));
        }
        String content = prepareContent(release);
        int uid = sequences.next(UID_SEQUENCE);
        jdbcTemplate.update("INSERT INTO XLR_RELEASES (RELEASE_ID, CI_UID, FOLDER_ID, TITLE, STATUS, KIND, ROOT_RELEASE_ID, STARTED_FROM_TASK_ID, "
                        + "ORIGIN_TEMPLATE_ID, CALENDAR_TOKEN, START_DATE, END_DATE, CONTENT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                release.getId(), uid, release.findFolderId(), release.getTitle(), release.getStatus().name(), release.getKind().name(),
                release.getRootReleaseId(), release.getStartedFromTaskId(), release.getOriginTemplateId(), release.getCalendarLinkToken(),
                release.getStartDate(), release.getEndDate(), content);
        release.setCiUid(uid);
        writeTags(uid, release);
    }

    /** Stores the release as it is in memory; throws NotFoundException when it was never stored. */
    public void update(Release release) {
        Integer uid = uid(release.getId()).orElseThrow(() -> notFound(release.getId()));
        String content = prepareContent(release);
        jdbcTemplate.update("UPDATE XLR_RELEASES SET FOLDER_ID = ?, TITLE = ?, STATUS = ?, KIND = ?, ROOT_RELEASE_ID = ?, STARTED_FROM_TASK_ID = ?, "
                        + "ORIGIN_TEMPLATE_ID = ?, CALENDAR_TOKEN = ?, START_DATE = ?, END_DATE = ?, CONTENT = ? WHERE RELEASE_ID = ?",
                release.findFolderId(), release.getTitle(), release.getStatus().name(), release.getKind().name(), release.getRootReleaseId(),
                release.getStartedFromTaskId(), release.getOriginTemplateId(), release.getCalendarLinkToken(), release.getStartDate(),
                release.getEndDate(), content, release.getId());
        release.setCiUid(uid);
        writeTags(uid, release);
    }

    /** Deletes the release with all that is stored for it; throws NotFoundException when there is none. */
    public void delete(String releaseId) {
        Integer uid = uid(releaseId).orElseThrow(() -> notFound(releaseId));
        jdbcTemplate.update("DELETE FROM XLR_RELEASE_TAGS WHERE RELEASE_UID = ?", uid);
        jdbcTemplate.update("DELETE FROM XLR_TASK_TAGS WHERE RELEASE_UID = ?", uid);
        jdbcTemplate.update("DELETE FROM XLR_ATTACHMENT_CONTENT WHERE RELEASE_UID = ?", uid);
        jdbcTemplate.update("DELETE FROM XLR_TEMPLATE_LOGOS WHERE TEMPLATE_UID = ?", uid);
        jdbcTemplate.update("DELETE FROM XLR_TRIGGERED_RELEASES WHERE RELEASE_UID = ?", uid);
        jdbcTemplate.update("DELETE FROM XLR_RELEASES WHERE RELEASE_ID = ?", releaseId);
    }

    public Optional<Integer> uid(String releaseId) {
        return jdbcTemplate.query("SELECT CI_UID FROM XLR_RELEASES WHERE RELEASE_ID = ?", (rs, row) -> rs.getInt(1), releaseId).stream().findFirst();
    }

    /** The phase or task group with the id in the release; throws NotFoundException when there is none. */
    public static TaskContainer containerIn(Release release, String containerId) {
        Phase phase = release.getPhase(containerId);
        if (phase != null) {
            return phase;
        }
        if (release.getTask(containerId) instanceof TaskContainer container) {
            return container;
        }
        throw notFound(containerId);
    }

    public static NotFoundException notFound(String id) {
        return new NotFoundException("Repository entity [%s] not found", id);
    }

    // Reading

    private Optional<Release> find(String releaseId, boolean lock, boolean resolveDependencyTargets) {
        if (releaseId == null) {
            return Optional.empty();
        }
        return jdbcTemplate.query("SELECT CI_UID, CONTENT FROM XLR_RELEASES WHERE RELEASE_ID = ?" + (lock ? " FOR UPDATE" : ""),
                        (rs, row) -> new StoredRelease(rs.getInt(1), rs.getString(2)), releaseId)
                .stream().findFirst()
                .map(stored -> parse(stored.uid(), stored.content(), resolveDependencyTargets));
    }

    private Release parse(int uid, String content, boolean resolveDependencyTargets) {
        JsonNode document = MAPPER.readTree(content);
        Set<String> ids = new HashSet<>();
        collectIds(document, ids);
        Map<String, String> dependencyTargets = new HashMap<>();
        boolean changed = dropReferencesOutside(document, ids, dependencyTargets);
        Release release = CiJsonStorage.fromJson(changed ? MAPPER.writeValueAsString(document) : content,
                configurationRepository == null ? null : new ConfigurationReferences(configurationRepository));
        release.setCiUid(uid);
        linkChildren(release);
        if (resolveDependencyTargets && !dependencyTargets.isEmpty()) {
            resolveDependencyTargets(release, dependencyTargets);
        }
        return release;
    }

    /** Points the phases at their release and the tasks at their phase or group, also where a document left them out. */
    private static void linkChildren(Release release) {
        for (Phase phase : release.getPhases()) {
            phase.setRelease(release);
            linkTasks(phase);
        }
    }

    private static void linkTasks(TaskContainer container) {
        for (Task task : container.getTasks()) {
            task.setContainer(container);
            if (task instanceof TaskContainer group) {
                linkTasks(group);
            }
        }
    }

    private static void collectIds(JsonNode node, Set<String> ids) {
        if (node.isObject() && idOf(node) != null) {
            ids.add(idOf(node));
        }
        if (node.isContainer()) {
            node.values().forEach(child -> collectIds(child, ids));
        }
    }

    /**
     * Takes out of the document the references to CIs that are neither in it nor shared
     * configurations. Dependency targets taken out are kept by dependency id, to be looked up
     * in their own releases.
     */
    private boolean dropReferencesOutside(JsonNode node, Set<String> ids, Map<String, String> dependencyTargets) {
        boolean changed = false;
        if (node.isObject()) {
            ObjectNode ci = (ObjectNode) node;
            Descriptor descriptor = descriptorOf(ci);
            if (descriptor != null) {
                for (PropertyDescriptor property : descriptor.getPropertyDescriptors()) {
                    changed |= dropReferencesOutside(ci, descriptor, property, ids, dependencyTargets);
                }
            }
        }
        if (node.isContainer()) {
            for (JsonNode child : node.values()) {
                changed |= dropReferencesOutside(child, ids, dependencyTargets);
            }
        }
        return changed;
    }

    private boolean dropReferencesOutside(ObjectNode ci, Descriptor descriptor, PropertyDescriptor property, Set<String> ids,
                                          Map<String, String> dependencyTargets) {
        JsonNode value = ci.get(property.getName());
        if (value == null) {
            return false;
        }
        if (property.getKind() == PropertyKind.CI && value.isString() && !ids.contains(value.stringValue())) {
            String reference = value.stringValue();
            if (DEPENDENCY_TARGET.equals(property.getName()) && descriptor.isAssignableTo(Type.valueOf(Dependency.class)) && idOf(ci) != null) {
                dependencyTargets.put(idOf(ci), reference);
            } else if (isSharedConfiguration(reference)) {
                return false;
            } else {
                logger.warn("Reference from {} to {}, which does not exist, was left out", idOf(ci), reference);
            }
            ci.putNull(property.getName());
            return true;
        }
        boolean changed = false;
        if ((property.getKind() == PropertyKind.LIST_OF_CI || property.getKind() == PropertyKind.SET_OF_CI) && value.isArray()) {
            ArrayNode elements = (ArrayNode) value;
            for (int i = elements.size() - 1; i >= 0; i--) {
                JsonNode element = elements.get(i);
                if (element.isString() && !ids.contains(element.stringValue()) && !isSharedConfiguration(element.stringValue())) {
                    logger.warn("Reference from {} to {}, which does not exist, was left out", idOf(ci), element.stringValue());
                    elements.remove(i);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static String idOf(JsonNode ci) {
        JsonNode id = ci.get("id");
        return id != null && id.isString() ? id.stringValue() : null;
    }

    private static Descriptor descriptorOf(ObjectNode ci) {
        JsonNode typeName = ci.get("type");
        if (typeName == null || !typeName.isString() || !typeName.stringValue().contains(".")) {
            return null;
        }
        Type type = Type.valueOf(typeName.stringValue());
        return type.exists() ? type.getDescriptor() : null;
    }

    private boolean isSharedConfiguration(String id) {
        return configurationRepository != null && id.startsWith(CONFIGURATION_ROOT) && configurationRepository.exists(id);
    }

    private void resolveDependencyTargets(Release release, Map<String, String> dependencyTargets) {
        Map<String, Optional<Release>> otherReleases = new HashMap<>();
        for (Dependency dependency : dependencies(release)) {
            String targetId = dependencyTargets.get(dependency.getId());
            if (targetId == null) {
                continue;
            }
            releaseIdOf(targetId)
                    .flatMap(releaseId -> otherReleases.computeIfAbsent(releaseId, id -> find(id, false, false)))
                    .map(other -> planItemIn(other, targetId))
                    .ifPresent(dependency::setTarget);
        }
    }

    private static List<Dependency> dependencies(Release release) {
        List<Dependency> dependencies = new ArrayList<>();
        for (Task task : release.getAllTasks()) {
            if (task instanceof GateTask gate) {
                dependencies.addAll(gate.getDependencies());
            }
        }
        return dependencies;
    }

    private static PlanItem planItemIn(Release release, String id) {
        if (id.equals(release.getId())) {
            return release;
        }
        Phase phase = release.getPhase(id);
        return phase != null ? phase : release.getTask(id);
    }

    /** The id of the release the id is in; empty for an id outside any release. */
    public static Optional<String> releaseIdOf(String id) {
        if (Ids.isNullId(id)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Ids.releaseIdFrom(id));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    // Writing

    /** The JSON of the release, after giving an id to each CI in it that has none (dependencies are found by theirs). */
    private static String prepareContent(Release release) {
        IdUtils.createMissingNestedIds(release);
        return CiJsonStorage.toJson(release);
    }

    private void writeTags(int uid, Release release) {
        Set<String> taskTags = new LinkedHashSet<>();
        release.getAllTasks().forEach(task -> taskTags.addAll(task.getTags()));
        writeTags("XLR_RELEASE_TAGS", uid, new LinkedHashSet<>(release.getTags()));
        writeTags("XLR_TASK_TAGS", uid, taskTags);
    }

    private void writeTags(String table, int uid, Collection<String> tags) {
        jdbcTemplate.update("DELETE FROM " + table + " WHERE RELEASE_UID = ?", uid);
        List<Object[]> rows = tags.stream().filter(tag -> tag != null && !tag.isBlank()).map(tag -> new Object[]{uid, tag}).toList();
        if (!rows.isEmpty()) {
            jdbcTemplate.batchUpdate("INSERT INTO " + table + " (RELEASE_UID, TAG) VALUES (?, ?)", rows);
        }
    }

    private int count(String sql, Object... args) {
        Integer count = jdbcTemplate.queryForObject(sql, Integer.class, args);
        return count == null ? 0 : count;
    }

    private record StoredRelease(int uid, String content) {
    }
}
