/*
 * Answers release queries from two sources. Whole release documents come through ReleaseDocuments.
 * Single columns, filters and paged id lists are queried directly from XLR_RELEASES, and from the
 * archived tables, through JdbcTemplate. search finds matching ids in SQL and then loads each
 * document, whereas findBasicData maps rows straight into ReleaseBasicDataExt without loading
 * documents. Template logos come from a SqlTemplateMetadataRepository built on the same
 * JdbcTemplate, and Java Optional values are turned into Scala Option where the interface needs
 * it.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.api.v1.forms.ReleaseOrderMode;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.risk.domain.progress.ReleaseProgress;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.events.ReleaseCreationOrigin;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseInformation;
import com.torrotro.xlrelease.repository.ReleaseQuery;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.repository.TemplateMetadataRepository;
import com.torrotro.xlrelease.repository.query.ReleaseBasicDataExt;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import scala.Option;

@Repository
@IsTransactional
public class SqlReleaseRepository implements ReleaseRepository {
    private static final Logger logger = LoggerFactory.getLogger(SqlReleaseRepository.class);

    private final JdbcTemplate jdbcTemplate;
    private final ReleaseDocuments documents;
    /**
     * Built in the constructor rather than injected, and shares this repository's JdbcTemplate.
     */
    private final TemplateMetadataRepository templateMetadataRepository;

    public SqlReleaseRepository(JdbcTemplate xlrRepositoryJdbcTemplate, ReleaseDocuments documents) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
        this.documents = documents;
        this.templateMetadataRepository = new SqlTemplateMetadataRepository(xlrRepositoryJdbcTemplate);
    }

    @Override
    public Release findById(String releaseId) {
        return documents.read(releaseId);
    }

    @Override
    public Release findById(String releaseId, ResolveOptions options) {
        Release release = documents.read(releaseId);
        // A template read to be decorated (for its views) gets its logo, which is stored beside it.
        if (options.hasDecorators() && release.isTemplate()) {
            templateMetadataRepository.findLogo(release.getCiUid()).ifPresent(release::setLogo);
        }
        return release;
    }

    @Override
    public Release findByCalendarToken(String token) {
        // If several releases share a token, the lowest RELEASE_ID wins. When none match, the
        // result is null.
        return firstId("SELECT RELEASE_ID FROM XLR_RELEASES WHERE CALENDAR_TOKEN = ? ORDER BY RELEASE_ID", token)
                .map(documents::read)
                .orElse(null);
    }

    @Override
    public Option<Release> findByFolderIdAndReleaseTitle(String folderId, String title) {
        // Ties are broken by the lowest RELEASE_ID, and no match gives an empty Option.
        return toScala(firstId("SELECT RELEASE_ID FROM XLR_RELEASES WHERE FOLDER_ID = ? AND TITLE = ? ORDER BY RELEASE_ID", folderId, title)
                .map(documents::read));
    }

    @Override
    public boolean exists(String releaseId) {
        return documents.exists(releaseId);
    }

    @Override
    public boolean isTemplate(String releaseId) {
        // An unknown id raises not-found from column rather than returning false.
        return getStatus(releaseId) == ReleaseStatus.TEMPLATE;
    }

    @Override
    public boolean isWorkflow(String releaseId) {
        return getReleaseKind(releaseId) == ReleaseKind.WORKFLOW;
    }

    @Override
    public ReleaseStatus getStatus(String releaseId) {
        // valueOf throws if the stored text is not the name of a constant.
        return ReleaseStatus.valueOf(column("STATUS", releaseId));
    }

    @Override
    public ReleaseKind getReleaseKind(String releaseId) {
        return ReleaseKind.valueOf(column("KIND", releaseId));
    }

    @Override
    public String getTitle(String releaseId) {
        return column("TITLE", releaseId);
    }

    @Override
    public String getFullId(String idOrName) {
        // The id is normalized first. A null id is reported as not-found using the text the caller
        // passed in.
        String id = Ids.normalizeId(idOrName);
        if (Ids.isNullId(id)) {
            throw new LogFriendlyNotFoundException("Release [%s] does not exist in the repository", idOrName);
        }
        if (documents.exists(id)) {
            return id;
        }
        // The fallback matches any id that ends in "/" plus the name. For example, "Release42"
        // gives the pattern "%/Release42", which matches "Applications/Folder1/Release42". The
        // name is escaped so that '_' and '%' match literally, and the lowest RELEASE_ID wins.
        return firstId("SELECT RELEASE_ID FROM XLR_RELEASES WHERE RELEASE_ID LIKE ? ESCAPE '!' ORDER BY RELEASE_ID", "%/" + escapeLike(Ids.getName(id)))
                .orElseThrow(() -> new LogFriendlyNotFoundException("Release [%s] does not exist in the repository", idOrName));
    }

    @Override
    public Option<Integer> getUid(String releaseId) {
        return toScala(documents.uid(releaseId));
    }

    @Override
    public List<Phase> getPhases(String releaseId) {
        return documents.read(releaseId).getPhases();
    }

    @Override
    public ReleaseProgress getProgress(String releaseId) {
        return ReleaseProgress.of(documents.read(releaseId));
    }

    @Override
    public Option<ReleaseInformation> getReleaseInformation(String releaseId) {
        return toScala(jdbcTemplate.query("SELECT RELEASE_ID, TITLE, STATUS, KIND FROM XLR_RELEASES WHERE RELEASE_ID = ?",
                (rs, row) -> new ReleaseInformation(rs.getString(1), rs.getString(2), ReleaseStatus.valueOf(rs.getString(3)),
                        ReleaseKind.valueOf(rs.getString(4))), releaseId).stream().findFirst());
    }

    @Override
    public Option<Date> getCustomArchiveDate(String releaseId) {
        // The outer Optional says whether the row exists, and the inner one says whether the
        // column is null. flatMap turns either case into an empty result.
        return toScala(jdbcTemplate.query("SELECT CUSTOM_ARCHIVE_DATE FROM XLR_RELEASES WHERE RELEASE_ID = ?",
                (rs, row) -> Optional.ofNullable(toDate(rs.getTimestamp(1))), releaseId).stream().findFirst().flatMap(date -> date));
    }

    @Override
    public void setCustomArchiveDate(String releaseId, Date date) {
        // Zero updated rows means the release does not exist, so not-found is raised.
        if (jdbcTemplate.update("UPDATE XLR_RELEASES SET CUSTOM_ARCHIVE_DATE = ? WHERE RELEASE_ID = ?", date, releaseId) == 0) {
            throw ReleaseDocuments.notFound(releaseId);
        }
    }

    @Override
    public List<ReleaseBasicDataExt> findSubReleases(String parentReleaseId) {
        // Matches releases started from any task under the parent. For example,
        // "Applications/Release1" gives "Applications/Release1/%". The result is copied into a
        // mutable list.
        return new ArrayList<>(jdbcTemplate.query(
                "SELECT RELEASE_ID, TITLE, STATUS, START_DATE, END_DATE FROM XLR_RELEASES WHERE STARTED_FROM_TASK_ID LIKE ? ESCAPE '!' ORDER BY RELEASE_ID",
                (rs, row) -> new ReleaseBasicDataExt(rs.getString(1), rs.getString(2), rs.getString(3), toDate(rs.getTimestamp(4)),
                        toDate(rs.getTimestamp(5))),
                escapeLike(parentReleaseId) + "/%"));
    }

    @Override
    public List<Release> search(ReleaseSearchByParams params) {
        StringBuilder sql = new StringBuilder("SELECT RELEASE_ID FROM XLR_RELEASES WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        Page page = params.page();
        if (params.parent() != null) {
            String folderId = params.parent().folderId();
            // The number of slashes in FOLDER_ID is its length minus its length with the slashes
            // removed, and it must stay below the slashes in folderId plus depth. For example,
            // "Applications/Folder1" (one slash) with depth 2 gives a bound of 3. This admits
            // "Applications/Folder1/A" (two slashes) but not "Applications/Folder1/A/B". So depth
            // n reaches n-1 levels below the folder, and the folder itself always matches through
            // the equality check.
            sql.append(" AND (FOLDER_ID = ? OR (FOLDER_ID LIKE ? ESCAPE '!' AND LENGTH(FOLDER_ID) - LENGTH(REPLACE(FOLDER_ID, '/', '')) < ?))");
            args.add(folderId);
            args.add(escapeLike(folderId) + "/%");
            // A null page falls back to Page.DEFAULT_DEPTH().
            args.add(folderId.length() - folderId.replace("/", "").length() + (page == null ? Page.DEFAULT_DEPTH() : page.depth()));
        }
        List<ReleaseStatus> statuses = params.statusList();
        if (!statuses.isEmpty()) {
            // One placeholder is added per status, each bound to the enum's name.
            sql.append(" AND STATUS IN (").append(String.join(", ", statuses.stream().map(status -> "?").toList())).append(")");
            statuses.forEach(status -> args.add(status.name()));
        }
        if (params.title() != null) {
            if (params.partialTitleMatch()) {
                sql.append(" AND LOWER(TITLE) LIKE ? ESCAPE '!'");
                // The match is case-insensitive because both sides are lowercased. The title is
                // escaped so its wildcard characters are literal.
                args.add("%" + escapeLike(params.title().toLowerCase()) + "%");
            } else {
                sql.append(" AND TITLE = ?");
                args.add(params.title());
            }
        }
        if (params.rootReleaseId() != null) {
            sql.append(" AND ROOT_RELEASE_ID = ?");
            args.add(params.rootReleaseId());
        }
        // RELEASE_ID breaks ties between equal titles, which keeps pages from overlapping or
        // skipping rows.
        sql.append(" ORDER BY TITLE, RELEASE_ID");
        if (page != null && !page.unpaged()) {
            sql.append(" LIMIT ? OFFSET ?");
            args.add(page.resultsPerPage());
            args.add(page.offset());
        }
        List<String> ids = jdbcTemplate.queryForList(sql.toString(), String.class, args.toArray());
        // Each id costs one document read. The list is copied so the caller gets a mutable list.
        return new ArrayList<>(ids.stream().map(documents::read).toList());
    }

    @Override
    public List<ReleaseBasicDataExt> findBasicData(ReleaseQuery query, boolean archived) {
        // Only these two fixed table names are ever concatenated into the SQL.
        String table = archived ? "XLR_ARCHIVED_RELEASES" : "XLR_RELEASES";
        StringBuilder sql = new StringBuilder("SELECT RELEASE_ID, TITLE, STATUS, START_DATE, END_DATE FROM " + table + " WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        String folderId = query.folderId();
        // With the root folder and unlimited depth, the folder clause is skipped entirely, so
        // releases in all folders match.
        if (folderId != null && !(Ids.isRoot(folderId) && query.depth() == Integer.MAX_VALUE)) {
            sql.append(" AND (FOLDER_ID = ? OR FOLDER_ID LIKE ? ESCAPE '!'");
            args.add(folderId);
            args.add(escapeLike(folderId) + "/%");
            // Unlimited depth keeps only the prefix match, with no slash-count bound.
            if (query.depth() != Integer.MAX_VALUE) {
                sql.append(" AND LENGTH(FOLDER_ID) - LENGTH(REPLACE(FOLDER_ID, '/', '')) < ?");
                args.add(folderId.length() - folderId.replace("/", "").length() + query.depth());
            }
            sql.append(")");
        }
        if (query.statuses() != null && !query.statuses().isEmpty()) {
            sql.append(" AND STATUS IN (").append(String.join(", ", query.statuses().stream().map(status -> "?").toList())).append(")");
            query.statuses().forEach(status -> args.add(status.name()));
        }
        if (query.kind() != null) {
            sql.append(" AND KIND = ?");
            args.add(query.kind().name());
        }
        // A blank title adds no filter. The title is trimmed and lowercased before the
        // contains-match.
        if (query.title() != null && !query.title().isBlank()) {
            sql.append(" AND LOWER(TITLE) LIKE ? ESCAPE '!'");
            args.add("%" + escapeLike(query.title().trim().toLowerCase()) + "%");
        }
        if (query.tags() != null) {
            String tagTable = archived ? "XLR_ARCHIVED_RELEASE_TAGS" : "XLR_RELEASE_TAGS";
            // Each non-blank tag adds its own subquery joined with AND, so a release must carry
            // every tag given. Tags are compared case-insensitively, and null or blank tags are
            // skipped.
            for (String tag : query.tags()) {
                if (tag != null && !tag.isBlank()) {
                    sql.append(" AND CI_UID IN (SELECT RELEASE_UID FROM ").append(tagTable).append(" WHERE LOWER(TAG) = ?)");
                    args.add(tag.trim().toLowerCase());
                }
            }
        }
        if (query.from() != null) {
            // Keeps releases that have not ended or that ended on or after from, which means they
            // overlap the start of the window.
            sql.append(" AND (END_DATE IS NULL OR END_DATE >= ?)");
            args.add(new Timestamp(query.from().getTime()));
        }
        if (query.to() != null) {
            // When to lies in the past, releases must have a start date on or before it. When to
            // is now or later, releases with no start date are kept as well. "Now" is the clock at
            // the moment of the call.
            sql.append(query.to().before(new Date()) ? " AND START_DATE <= ?" : " AND (START_DATE IS NULL OR START_DATE <= ?)");
            args.add(new Timestamp(query.to().getTime()));
        }
        ReleaseOrderMode order = query.orderBy() == null ? ReleaseOrderMode.title : query.orderBy();
        sql.append(switch (order) {
            // The CASE expression puts null dates last on every database. Lowercased title, then
            // id, break the remaining ties.
            case start_date -> " ORDER BY CASE WHEN START_DATE IS NULL THEN 1 ELSE 0 END, START_DATE, LOWER(TITLE), RELEASE_ID";
            case end_date -> " ORDER BY CASE WHEN END_DATE IS NULL THEN 1 ELSE 0 END, END_DATE, LOWER(TITLE), RELEASE_ID";
            case title -> " ORDER BY LOWER(TITLE), RELEASE_ID";
        });
        return jdbcTemplate.query(sql.toString(), (rs, row) -> new ReleaseBasicDataExt(rs.getString(1), rs.getString(2), rs.getString(3),
                toDate(rs.getTimestamp(4)), toDate(rs.getTimestamp(5))), args.toArray());
    }

    @Override
    public Set<String> getAllTags(int limitNumber) {
        // The LinkedHashSet keeps the alphabetical order returned by the SQL, and at most
        // limitNumber tags are returned.
        return new LinkedHashSet<>(jdbcTemplate.queryForList("SELECT DISTINCT TAG FROM XLR_RELEASE_TAGS ORDER BY TAG LIMIT ?", String.class, limitNumber));
    }

    @Override
    public Release create(Release release, ReleaseCreationOrigin origin) {
        // origin is only logged, not stored.
        documents.insert(release);
        logger.debug("Stored release {} ({})", release.getId(), origin);
        return release;
    }

    @Override
    public void update(Release original, Release updated) {
        // Only updated is written; original plays no part here.
        documents.update(updated);
    }

    @Override
    public void delete(String releaseId) {
        documents.delete(releaseId);
    }

    private Optional<String> firstId(String sql, Object... args) {
        // All matching ids are fetched, and the first in the query's order is returned.
        return jdbcTemplate.queryForList(sql, String.class, args).stream().findFirst();
    }

    private String column(String column, String releaseId) {
        // The column name is concatenated into the SQL, and the callers in this class pass only
        // STATUS, KIND or TITLE. An unknown id raises not-found.
        List<String> values = jdbcTemplate.queryForList("SELECT " + column + " FROM XLR_RELEASES WHERE RELEASE_ID = ?", String.class, releaseId);
        if (values.isEmpty()) {
            throw ReleaseDocuments.notFound(releaseId);
        }
        return values.get(0);
    }

    static String escapeLike(String text) {
        // '!' must be escaped first so that the escapes added afterwards are not doubled. For
        // example, "50%_a!" becomes "50!%!_a!!". The result is meant for LIKE clauses that declare
        // ESCAPE '!'.
        return text.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    private static Date toDate(Timestamp timestamp) {
        // A null timestamp, meaning a SQL NULL, stays null.
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    private static <T> Option<T> toScala(Optional<T> value) {
        // A present Optional never holds null, so Option.apply always yields Some here.
        return value.isPresent() ? Option.apply(value.get()) : Option.empty();
    }
}
