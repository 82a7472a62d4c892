package com.torrotro.xlrelease.service;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.views.TemplateFilters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import scala.collection.immutable.Seq;
import scala.jdk.javaapi.CollectionConverters;

/**
 * The folders below the root folder {@code Applications}. A folder is stored as a configuration item keyed by its
 * id (the path of folder ids to it), with its parent's id and its title; the root folder is not stored.
 */
@Service
@IsTransactional
public class FolderService {

    private static final String UID_SEQUENCE = "CI_UID";

    /** The tables that hold ids: the table, its key column, then its other id columns and its JSON content. */
    private static final String[][] ID_COLUMNS = {
        {"XLR_CONFIGURATIONS", "CI_ID", "FOLDER_ID", "CONTENT"},
        {"XLR_RELEASES", "RELEASE_ID", "FOLDER_ID", "ROOT_RELEASE_ID", "STARTED_FROM_TASK_ID", "ORIGIN_TEMPLATE_ID", "CONTENT"},
        {"XLR_ARCHIVED_RELEASES", "RELEASE_ID", "FOLDER_ID", "ROOT_RELEASE_ID", "STARTED_FROM_TASK_ID", "ORIGIN_TEMPLATE_ID", "CONTENT"},
        {"XLR_TEAMS", "TEAM_ID", "CONTAINER_ID", "CONTENT"},
        {"XLR_SECURED_CIS", "CONTAINER_ID"},
        {"XLR_ATTACHMENT_CONTENT", "ATTACHMENT_ID"},
        {"XLR_TEMPLATE_LOGOS", "LOGO_ID"},
        {"XLR_TRIGGERS", "TRIGGER_ID", "CONTENT"},
        {"XLR_FACETS", "FACET_ID", "TARGET_ID", "CONTENT"}
    };

    private final JdbcTemplate jdbcTemplate;

    private final Sequences sequences;

    private final CiIdService ciIdService;

    private final SecuredCis securedCis;

    private final PermissionChecker permissionChecker;

    private final ReleaseRepository releaseRepository;

    private final ReleaseSearchService releaseSearchService;

    private final TeamService teamService;

    @Autowired
    public FolderService(@Qualifier("xlrRepositoryJdbcTemplate") JdbcTemplate jdbcTemplate, Sequences sequences, CiIdService ciIdService,
                         SecuredCis securedCis, PermissionChecker permissionChecker, ReleaseRepository releaseRepository,
                         ReleaseSearchService releaseSearchService, TeamService teamService) {
        this.jdbcTemplate = jdbcTemplate;
        this.sequences = sequences;
        this.ciIdService = ciIdService;
        this.securedCis = securedCis;
        this.permissionChecker = permissionChecker;
        this.releaseRepository = releaseRepository;
        this.releaseSearchService = releaseSearchService;
        this.teamService = teamService;
    }

    /** The folder, or the root folder; the depth is the caller's and does not change what one folder holds. */
    public Folder findById(String folderId, int depth) {
        String id = Ids.normalizeId(folderId);
        if (Ids.isRoot(id)) {
            return withSecurity(root(), null);
        }
        List<Folder> found = jdbcTemplate.query("SELECT CONTENT, CI_UID FROM XLR_CONFIGURATIONS WHERE CI_ID = ? AND CI_TYPE = ?",
                (rs, row) -> withSecurity(CiJsonStorage.fromJson(rs.getString(1), null), rs.getInt(2)), id, folderType().toString());
        if (found.isEmpty()) {
            throw new NotFoundException("Folder [%s] not found", folderId);
        }
        return found.get(0);
    }

    /** The folder reached by the titles of the path ({@code Samples/Tutorials}), from the root folder. */
    public Folder findByPath(String path, Integer depth) {
        Folder current = root();
        if (path != null) {
            for (String title : path.split("/")) {
                if (title.isBlank()) {
                    continue;
                }
                String parentId = current.getId();
                current = children(parentId).stream()
                        .filter(child -> title.equals(child.getTitle()))
                        .findFirst()
                        .orElseThrow(() -> new NotFoundException("Folder with path [%s] not found", path));
            }
        }
        return findById(current.getId(), depth == null ? Page.DEFAULT_DEPTH() : depth);
    }

    /** The folder when the current user may view it. */
    public Folder findViewableFoldersById(String folderId, Integer depth, boolean checkPermissions) {
        Folder folder = findById(folderId, depth == null ? Page.DEFAULT_DEPTH() : depth);
        if (checkPermissions && !Ids.isRoot(folder.getId()) && !canView(folder.getId())) {
            throw new NotFoundException("Folder [%s] not found", folderId);
        }
        return folder;
    }

    /**
     * The folders below the parent, down to the page's depth (1: its own sub-folders), that the current user may
     * view, ordered by id, one page of them.
     */
    public List<Folder> listViewableFolders(String parentId, Page page, Boolean decorateWithPermissions, boolean checkPermissions) {
        String parent = Ids.isNullId(parentId) ? Ids.ROOT_FOLDER_ID : Ids.normalizeId(parentId);
        List<Folder> found = new ArrayList<>();
        collect(parent, Math.max(1, page.depth()), found, checkPermissions);
        if (!page.unpaged()) {
            found = found.stream().skip(page.offset()).limit(page.resultsPerPage()).toList();
        }
        if (Boolean.TRUE.equals(decorateWithPermissions)) {
            found.forEach(folder -> folder.get$metadata().put(EffectiveSecurityDecorator.EFFECTIVE_SECURITY(), effectiveSecurity(folder.getId())));
        }
        return found;
    }

    /** The permissions of the folder's teams (those on the folder and on its templates) that the current user holds on it. */
    private EffectiveSecurity effectiveSecurity(String folderId) {
        return new EffectiveSecurity(Stream.concat(XLReleasePermissions.getFolderPermissions().stream(), XLReleasePermissions.getTemplatePermissions().stream())
                .filter(name -> permissionChecker.hasPermission(Permission.find(name), folderId)).collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    private void collect(String parentId, int depth, List<Folder> into, boolean checkPermissions) {
        for (Folder child : children(parentId)) {
            if (!checkPermissions || canView(child.getId())) {
                into.add(child);
            }
            if (depth > 1) {
                collect(child.getId(), depth - 1, into, checkPermissions);
            }
        }
    }

    /**
     * Stores a new folder under the parent (the root when null); titles are unique among siblings. A folder id
     * given under the parent that no item has yet is kept (built-in folders have fixed ids), else one is generated.
     */
    public Folder create(String parentId, Folder folder) {
        String parent = Ids.isNullId(parentId) ? Ids.ROOT_FOLDER_ID : Ids.normalizeId(parentId);
        Checks.checkArgument(folder.getTitle() != null && !folder.getTitle().isBlank(), "Folder title is required");
        if (!Ids.isRoot(parent)) {
            findById(parent, 0);
        }
        checkTitleIsFree(parent, folder.getTitle(), null);
        String id = folder.getId();
        if (id == null || !Ids.isFolderId(id) || !parent.equals(Ids.getParentId(id))
                || jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_CONFIGURATIONS WHERE CI_ID = ?", Integer.class, id) > 0) {
            folder.setId(ciIdService.getUniqueId(folderType(), parent));
        }
        int uid = sequences.next(UID_SEQUENCE);
        jdbcTemplate.update("INSERT INTO XLR_CONFIGURATIONS (CI_ID, CI_UID, CI_TYPE, FOLDER_ID, TITLE, CONTENT) VALUES (?, ?, ?, ?, ?, ?)",
                folder.getId(), uid, folderType().toString(), parent, folder.getTitle(), CiJsonStorage.toJson(folder));
        return withSecurity(folder, uid);
    }

    /** Deletes an empty folder: one without sub-folders, templates or releases. */
    public void delete(String folderId) {
        Folder folder = findById(folderId, 0);
        Checks.checkArgument(!Ids.isRoot(folder.getId()), "Cannot delete root folder");
        Checks.checkArgument(children(folder.getId()).isEmpty(), "Folder [%s] has folders in it", folder.getTitle());
        Integer releases = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_RELEASES WHERE FOLDER_ID = ?", Integer.class, folder.getId());
        Checks.checkArgument(releases == null || releases == 0, "Folder [%s] has templates or releases in it", folder.getTitle());
        jdbcTemplate.update("DELETE FROM XLR_CONFIGURATIONS WHERE CI_ID = ?", folder.getId());
    }

    public void rename(String folderId, String newName) {
        Folder folder = findById(folderId, 0);
        Checks.checkArgument(newName != null && !newName.isBlank(), "Folder title is required");
        checkTitleIsFree(Ids.getParentId(folder.getId()), newName, folder.getId());
        folder.setTitle(newName);
        jdbcTemplate.update("UPDATE XLR_CONFIGURATIONS SET TITLE = ?, CONTENT = ? WHERE CI_ID = ?", newName, CiJsonStorage.toJson(folder), folder.getId());
    }

    /**
     * Moves the folder, with all it holds, below the new parent (the root when null): everything
     * below it gets an id under its new one.
     */
    public Folder move(String folderId, String newParentId) {
        Folder folder = findById(folderId, 0);
        String parent = Ids.isNullId(newParentId) ? Ids.ROOT_FOLDER_ID : findById(newParentId, 0).getId();
        Checks.checkArgument(!Ids.isRoot(folder.getId()), "Cannot move root folder");
        Checks.checkArgument(!parent.equals(folder.getId()) && !parent.startsWith(folder.getId() + "/"),
                "Cannot move folder [%s] into itself", folder.getTitle());
        String newId = parent + "/" + Ids.getName(folder.getId());
        if (!newId.equals(folder.getId())) {
            checkTitleIsFree(parent, folder.getTitle(), null);
            moveIds(folder.getId(), newId);
            jdbcTemplate.update("UPDATE XLR_CONFIGURATIONS SET FOLDER_ID = ? WHERE CI_ID = ?", parent, newId);
        }
        return findById(newId, 0);
    }

    /**
     * Moves the template into the folder. Only templates at the root keep teams of their own:
     * elsewhere the folder's teams apply, so its own teams are dropped, after being added to the
     * folder's teams (by team name) when mergeTeams is set.
     */
    public void moveTemplate(String folderId, String templateId, boolean mergeTeams) {
        Folder folder = findById(folderId, 0);
        String id = releaseRepository.getFullId(templateId);
        Checks.checkArgument(releaseRepository.isTemplate(id), "[%s] is not a template", templateId);
        if (folder.getId().equals(Ids.getParentId(id))) {
            return;
        }
        List<Team> ownTeams = teamService.teamRepository().getTeams(securedCis.getSecuredCi(id));
        if (!Ids.isRoot(folder.getId()) && !ownTeams.isEmpty()) {
            if (mergeTeams) {
                mergeTeams(folder.getId(), ownTeams);
            }
            teamService.deleteTeamsFromPlatform(id);
        }
        String newId = folder.getId() + "/" + Ids.getName(id);
        moveIds(id, newId);
        jdbcTemplate.update("UPDATE XLR_RELEASES SET FOLDER_ID = ? WHERE RELEASE_ID = ?", folder.getId(), newId);
    }

    /** The templates that pass the filters, one page of them. */
    public List<Release> searchTemplates(TemplateFilters filters, Page page, boolean withSecurity) {
        return releaseSearchService.searchTemplates(filters, page, withSecurity);
    }

    /** The releases of the folder and of its sub-folders, down to the page's depth, that pass the filters. */
    public ReleaseSearchResult searchReleases(String folderId, ReleasesFilters filters, Page page) {
        filters.setParentId(folderId);
        return releaseSearchService.search(filters, page);
    }

    /** Adds the teams to the effective teams of the folder, which then has teams of its own. */
    private void mergeTeams(String folderId, List<Team> teams) {
        List<Team> merged = new ArrayList<>();
        for (Team team : teamService.getEffectiveTeams(folderId)) {
            Team copy = CiCloneHelper.cloneCi(team);
            if (!folderId.equals(Ids.getParentId(team.getId()))) {
                copy.setId(null);
            }
            merged.add(copy);
        }
        for (Team team : teams) {
            Team target = merged.stream().filter(t -> t.getTeamName().equals(team.getTeamName())).findFirst().orElse(null);
            if (target == null) {
                target = CiCloneHelper.cloneCi(team);
                target.setId(null);
                merged.add(target);
            } else {
                target.setMembers(union(target.getMembers(), team.getMembers()));
                target.setRoles(union(target.getRoles(), team.getRoles()));
                target.setPermissions(union(target.getPermissions(), team.getPermissions()));
            }
        }
        teamService.saveTeamsToPlatform(folderId, merged);
    }

    private static List<String> union(List<String> first, List<String> second) {
        LinkedHashSet<String> all = new LinkedHashSet<>(first);
        all.addAll(second);
        return new ArrayList<>(all);
    }

    /**
     * Gives the CI oldId and everything below it ids under newId, in every table that holds ids,
     * also where stored documents refer to them. Ids end in a unique name, which finds the rows.
     */
    private void moveIds(String oldId, String newId) {
        String like = "%" + Ids.getName(oldId) + "%";
        for (String[] table : ID_COLUMNS) {
            String[] columns = Arrays.copyOfRange(table, 1, table.length);
            String where = Arrays.stream(columns).map(column -> column + " LIKE ?").collect(Collectors.joining(" OR "));
            List<String[]> rows = jdbcTemplate.query("SELECT " + String.join(", ", columns) + " FROM " + table[0] + " WHERE " + where, (rs, row) -> {
                String[] values = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = rs.getString(i + 1);
                }
                return values;
            }, Collections.nCopies(columns.length, like).toArray());
            String set = Arrays.stream(columns).map(column -> column + " = ?").collect(Collectors.joining(", "));
            for (String[] values : rows) {
                Object[] args = new Object[columns.length + 1];
                for (int i = 0; i < columns.length; i++) {
                    args[i] = "CONTENT".equals(columns[i]) ? rewriteDocument(values[i], oldId, newId) : rewriteId(values[i], oldId, newId);
                }
                args[columns.length] = values[0];
                if (!Arrays.equals(values, Arrays.copyOf(args, columns.length))) {
                    jdbcTemplate.update("UPDATE " + table[0] + " SET " + set + " WHERE " + columns[0] + " = ?", args);
                }
            }
        }
    }

    private static String rewriteId(String id, String oldId, String newId) {
        return id != null && (id.equals(oldId) || id.startsWith(oldId + "/")) ? newId + id.substring(oldId.length()) : id;
    }

    /** Stored JSON writes a slash as {@code \/}; both forms are rewritten. */
    private static String rewriteDocument(String json, String oldId, String newId) {
        for (String separator : new String[] {"/", "\\/"}) {
            String from = "\"" + oldId.replace("/", separator);
            String to = "\"" + newId.replace("/", separator);
            json = json.replace(from + "\"", to + "\"").replace(from + separator, to + separator);
        }
        return json;
    }

    /** The titles of the folders from the root folder down to the given folder. */
    public Seq<String> getPath(String folderId) {
        List<String> titles = new ArrayList<>();
        for (String id = Ids.normalizeId(folderId); !Ids.isNullId(id); id = Ids.getParentId(id)) {
            titles.add(findById(id, 0).getTitle());
        }
        Collections.reverse(titles);
        return CollectionConverters.asScala(titles).toList();
    }

    private List<Folder> children(String parentId) {
        return jdbcTemplate.query("SELECT CONTENT, CI_UID FROM XLR_CONFIGURATIONS WHERE FOLDER_ID = ? AND CI_TYPE = ? ORDER BY CI_ID",
                (rs, row) -> withSecurity(CiJsonStorage.fromJson(rs.getString(1), null), rs.getInt(2)), parentId, folderType().toString());
    }

    private void checkTitleIsFree(String parentId, String title, String exceptId) {
        boolean taken = children(parentId).stream().anyMatch(sibling -> title.equals(sibling.getTitle()) && !sibling.getId().equals(exceptId));
        Checks.checkArgument(!taken, "A folder with title '%s' already exists here", title);
    }

    private boolean canView(String folderId) {
        return permissionChecker.hasGlobalPermission(XLReleasePermissions.AUDIT_ALL)
                || permissionChecker.hasPermission(XLReleasePermissions.VIEW_FOLDER, folderId);
    }

    private Folder withSecurity(Folder folder, Integer uid) {
        folder.set$internalId(uid);
        String securityUid = securedCis.getEffectiveSecuredCi(folder.getId()).getSecurityUid();
        folder.set$securedCi(securityUid == null ? null : Integer.valueOf(securityUid));
        return folder;
    }

    private static Folder root() {
        Folder root = Type.valueOf(Folder.class).getDescriptor().newInstance(Ids.ROOT_FOLDER_ID);
        root.setTitle(Ids.ROOT_FOLDER_ID);
        return root;
    }

    private static Type folderType() {
        return Type.valueOf(Folder.class);
    }
}
