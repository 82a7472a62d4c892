package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.ReleaseInformation;
import com.torrotro.xlrelease.repository.query.ReleaseBasicDataExt;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;
import com.torrotro.xlrelease.repository.sql.ConfigurationReferences;
import com.torrotro.xlrelease.repository.sql.ReleaseDocuments;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import scala.Option;

/**
 * The archived releases: finished releases moved out of XLR_RELEASES into XLR_ARCHIVED_RELEASES,
 * whose rows have the same shape (one JSON document per release, with its teams, phases, tasks and
 * attachment metadata). The services fall back to them when the live store has no such id.
 * <p>
 * An archived document may refer to shared configurations and, through the dependencies of its
 * gates, to a release, phase or task of a live or archived release; these are looked up when the
 * release is read, those of an archived release without following its own dependencies in turn.
 */
@Service
public class ArchivingService {
    private final JdbcTemplate jdbcTemplate;
    private final ReleaseDocuments releaseDocuments;
    private final ConfigurationRepository configurationRepository;

    public ArchivingService(JdbcTemplate xlrRepositoryJdbcTemplate, ReleaseDocuments releaseDocuments, ConfigurationRepository configurationRepository) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
        this.releaseDocuments = releaseDocuments;
        this.configurationRepository = configurationRepository;
    }

    /** Whether the id is an archived release or a task of one. */
    public boolean exists(String releaseOrTaskId) {
        Optional<String> releaseId = ReleaseDocuments.releaseIdOf(releaseOrTaskId);
        if (releaseId.isEmpty()) {
            return false;
        }
        if (releaseId.get().equals(releaseOrTaskId)) {
            return count("SELECT COUNT(*) FROM XLR_ARCHIVED_RELEASES WHERE RELEASE_ID = ?", releaseOrTaskId) > 0;
        }
        return find(releaseId.get()).map(release -> release.getTask(releaseOrTaskId) != null).orElse(false);
    }

    /** Whether an archived release has this name, the last segment of its id. */
    public boolean existsByName(String releaseName) {
        return count("SELECT COUNT(*) FROM XLR_ARCHIVED_RELEASES WHERE RELEASE_ID LIKE ? ESCAPE '!'", "%/" + escapeLike(releaseName)) > 0;
    }

    /** The archived release, marked archived; throws NotFoundException when there is none. */
    public Release getRelease(String releaseId) {
        return find(releaseId).orElseThrow(() -> notFound(releaseId));
    }

    /** The task of an archived release, with its release; throws NotFoundException when there is none. */
    public Task getTask(String taskId) {
        return ReleaseDocuments.releaseIdOf(taskId).flatMap(this::find)
                .map(release -> release.getTask(taskId))
                .orElseThrow(() -> notFound(taskId));
    }

    public boolean attachmentExists(String attachmentId) {
        return findAttachment(attachmentId).isPresent();
    }

    /** The metadata of an attachment of an archived release; throws NotFoundException when there is none. */
    public Attachment getAttachment(String attachmentId) {
        return findAttachment(attachmentId).orElseThrow(() -> notFound(attachmentId));
    }

    public ReleaseStatus getReleaseStatus(String releaseId) {
        return ReleaseStatus.valueOf(column("STATUS", releaseId));
    }

    public String getReleaseTitle(String releaseId) {
        return column("TITLE", releaseId);
    }

    public Option<ReleaseInformation> getReleaseInformation(String releaseId) {
        return jdbcTemplate.query("SELECT RELEASE_ID, TITLE, STATUS, KIND FROM XLR_ARCHIVED_RELEASES WHERE RELEASE_ID = ?",
                        (rs, row) -> new ReleaseInformation(rs.getString(1), rs.getString(2), ReleaseStatus.valueOf(rs.getString(3)),
                                ReleaseKind.valueOf(rs.getString(4))), releaseId)
                .stream().findFirst().map(Option::apply).orElse(Option.empty());
    }

    /** The archived releases started from a task of the release; a list the caller may add to. */
    public List<ReleaseBasicDataExt> findSubReleases(String parentReleaseId) {
        return new ArrayList<>(jdbcTemplate.query(
                "SELECT RELEASE_ID, TITLE, STATUS, START_DATE, END_DATE FROM XLR_ARCHIVED_RELEASES WHERE STARTED_FROM_TASK_ID LIKE ? ESCAPE '!' "
                        + "ORDER BY RELEASE_ID",
                (rs, row) -> new ReleaseBasicDataExt(rs.getString(1), rs.getString(2), rs.getString(3), toDate(rs.getTimestamp(4)),
                        toDate(rs.getTimestamp(5))),
                escapeLike(parentReleaseId) + "/%"));
    }

    /** The tags of the archived releases, in alphabetical order, at most limitNumber of them. */
    public Set<String> getAllTags(int limitNumber) {
        return new LinkedHashSet<>(jdbcTemplate.queryForList("SELECT DISTINCT TAG FROM XLR_ARCHIVED_RELEASE_TAGS ORDER BY TAG LIMIT ?", String.class,
                limitNumber));
    }

    private Optional<Release> find(String releaseId) {
        return readArchived(releaseId, new ArchivedReferences());
    }

    private Optional<Release> readArchived(String releaseId, ConfigurationReferences references) {
        return jdbcTemplate.query("SELECT CI_UID, CONTENT FROM XLR_ARCHIVED_RELEASES WHERE RELEASE_ID = ?",
                        (rs, row) -> {
                            Release release = CiJsonStorage.fromJson(rs.getString(2), references);
                            release.setCiUid(rs.getInt(1));
                            release.setArchived(true);
                            return release;
                        }, releaseId)
                .stream().findFirst();
    }

    private Optional<Attachment> findAttachment(String attachmentId) {
        return ReleaseDocuments.releaseIdOf(attachmentId).flatMap(this::find).stream()
                .flatMap(release -> release.getAttachments().stream())
                .filter(attachment -> attachmentId.equals(attachment.getId()))
                .findFirst();
    }

    private String column(String column, String releaseId) {
        return jdbcTemplate.queryForList("SELECT " + column + " FROM XLR_ARCHIVED_RELEASES WHERE RELEASE_ID = ?", String.class, releaseId)
                .stream().findFirst().orElseThrow(() -> notFound(releaseId));
    }

    private int count(String sql, Object... args) {
        Integer count = jdbcTemplate.queryForObject(sql, Integer.class, args);
        return count == null ? 0 : count;
    }

    private static NotFoundException notFound(String id) {
        return new NotFoundException("Archived entity [%s] not found", id);
    }

    private static String escapeLike(String text) {
        return text.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    private static Date toDate(Timestamp timestamp) {
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    /**
     * What an archived document refers to outside itself: shared configurations, and the releases,
     * phases and tasks its dependencies target, live or archived.
     */
    private class ArchivedReferences extends ConfigurationReferences {
        private final Map<String, Optional<PlanItem>> planItems = new HashMap<>();

        ArchivedReferences() {
            super(configurationRepository);
        }

        @Override
        public boolean exists(String id) {
            return super.exists(id) || planItem(id).isPresent();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends ConfigurationItem> T read(String id) {
            if (super.exists(id)) {
                return super.read(id);
            }
            return (T) planItem(id).orElseThrow(() -> notFound(id));
        }

        private Optional<PlanItem> planItem(String id) {
            return planItems.computeIfAbsent(id, key -> releaseDocuments.findPlanItem(key)
                    .or(() -> ReleaseDocuments.releaseIdOf(key)
                            .flatMap(releaseId -> readArchived(releaseId, new ConfigurationReferences(configurationRepository)))
                            .map(release -> planItemIn(release, key))));
        }
    }

    private static PlanItem planItemIn(Release release, String id) {
        if (id.equals(release.getId())) {
            return release;
        }
        PlanItem phase = release.getPhase(id);
        return phase != null ? phase : release.getTask(id);
    }

    /**
     * Before the release goes: the dependencies of gates of live releases on it, or on a phase or task
     * of it, keep its id, title and whether the target was done, so the gates see it as archived.
     */
    public void archiveAllIncomingDependencies(String releaseId) {
        String pattern = "%" + releaseId.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
        List<String> dependents = jdbcTemplate.queryForList(
                "SELECT RELEASE_ID FROM XLR_RELEASES WHERE RELEASE_ID <> ? AND CONTENT LIKE ? ESCAPE '!'", String.class, releaseId, pattern);
        for (String dependentId : dependents) {
            releaseDocuments.modify(dependentId, release -> {
                release.getAllTasks().stream()
                        .filter(task -> task instanceof GateTask)
                        .flatMap(task -> ((GateTask) task).getDependencies().stream())
                        .filter(dependency -> dependency.hasResolvedTarget() && isIn(dependency.getTarget().getId(), releaseId))
                        .forEach(dependency -> {
                            dependency.setArchivedTargetId(dependency.getTarget().getId());
                            dependency.setArchivedTargetTitle(dependency.getTargetReleaseTitle());
                            dependency.setArchivedTargetDone(dependency.isDone());
                        });
                return null;
            });
        }
    }

    private static boolean isIn(String id, String releaseId) {
        return id.equals(releaseId) || id.startsWith(releaseId + "/");
    }
}
