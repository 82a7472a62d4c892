package com.torrotro.xlrelease.service;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

    private final JdbcTemplate jdbcTemplate;

    private final Sequences sequences;

    private final CiIdService ciIdService;

    private final SecuredCis securedCis;

    private final PermissionChecker permissionChecker;

    @Autowired
    public FolderService(@Qualifier("xlrRepositoryJdbcTemplate") JdbcTemplate jdbcTemplate, Sequences sequences, CiIdService ciIdService,
                         SecuredCis securedCis, PermissionChecker permissionChecker) {
        this.jdbcTemplate = jdbcTemplate;
        this.sequences = sequences;
        this.ciIdService = ciIdService;
        this.securedCis = securedCis;
        this.permissionChecker = permissionChecker;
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
        if (page.unpaged()) {
            return found;
        }
        return found.stream().skip(page.offset()).limit(page.resultsPerPage()).toList();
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

    /** Stores a new folder under the parent (the root when null); titles are unique among siblings. */
    public Folder create(String parentId, Folder folder) {
        String parent = Ids.isNullId(parentId) ? Ids.ROOT_FOLDER_ID : Ids.normalizeId(parentId);
        Checks.checkArgument(folder.getTitle() != null && !folder.getTitle().isBlank(), "Folder title is required");
        if (!Ids.isRoot(parent)) {
            findById(parent, 0);
        }
        checkTitleIsFree(parent, folder.getTitle(), null);
        folder.setId(ciIdService.getUniqueId(folderType(), parent));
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

    /** The titles of the folders from the top-level one down to the given folder. */
    public Seq<String> getPath(String folderId) {
        List<String> titles = new ArrayList<>();
        for (String id = Ids.normalizeId(folderId); !Ids.isNullId(id) && !Ids.isRoot(id); id = Ids.getParentId(id)) {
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
