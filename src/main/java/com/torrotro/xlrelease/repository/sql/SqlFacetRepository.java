/*
 * Keeps facets as JSON rows in XLR_FACETS, one row per facet id. The target id and CI type are
 * kept as separate columns so rows can be looked up. Writes serialize the whole facet with
 * CiJsonStorage, and every read maps the CONTENT column back through the shared FACET mapper. find
 * either matches one exact target id or does an escaped prefix search for targets under a parent
 * id.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.repository.FacetRepository;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
@IsTransactional
public class SqlFacetRepository implements FacetRepository {
    /**
     * The mapper reads only column 1, so every query that uses it must select CONTENT first.
     */
    private static final RowMapper<Facet> FACET = (rs, row) -> CiJsonStorage.fromJson(rs.getString(1), null);

    private final JdbcTemplate jdbcTemplate;

    public SqlFacetRepository(JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    @Override
    public Facet findById(String facetId) {
        List<Facet> facets = jdbcTemplate.query("SELECT CONTENT FROM XLR_FACETS WHERE FACET_ID = ?", FACET, facetId);
        // A missing id raises not-found instead of returning null.
        if (facets.isEmpty()) {
            throw ReleaseDocuments.notFound(facetId);
        }
        return facets.get(0);
    }

    @Override
    public Facet create(Facet facet) {
        jdbcTemplate.update("INSERT INTO XLR_FACETS (FACET_ID, TARGET_ID, CI_TYPE, CONTENT) VALUES (?, ?, ?, ?)",
                facet.getId(), facet.getTargetId(), facet.getType().toString(), CiJsonStorage.toJson(facet));
        // The same instance that was passed in is returned.
        return facet;
    }

    @Override
    public Facet update(Facet facet) {
        int updated = jdbcTemplate.update("UPDATE XLR_FACETS SET TARGET_ID = ?, CI_TYPE = ?, CONTENT = ? WHERE FACET_ID = ?",
                facet.getTargetId(), facet.getType().toString(), CiJsonStorage.toJson(facet), facet.getId());
        // Zero updated rows means no facet has this id, so the update is reported as not-found
        // rather than ignored.
        if (updated == 0) {
            throw ReleaseDocuments.notFound(facet.getId());
        }
        return facet;
    }

    @Override
    public void delete(String facetId) {
        // Deleting an unknown id silently affects no rows.
        jdbcTemplate.update("DELETE FROM XLR_FACETS WHERE FACET_ID = ?", facetId);
    }

    @Override
    public List<Facet> find(String parentId, String targetId) {
        // A non-null target id takes precedence, and parentId is then ignored.
        if (targetId != null) {
            return jdbcTemplate.query("SELECT CONTENT FROM XLR_FACETS WHERE TARGET_ID = ? ORDER BY FACET_ID", FACET, targetId);
        }
        // parentId must be non-null here. The characters '!', '%' and '_' are escaped with '!' so
        // they match literally. For example, "Folder_1" becomes "Folder!_1/%", which matches
        // "Folder_1/Release1" but not "FolderX1/Release1" or "Folder_1" itself.
        String below = parentId.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "/%";
        return jdbcTemplate.query("SELECT CONTENT FROM XLR_FACETS WHERE TARGET_ID LIKE ? ESCAPE '!' ORDER BY FACET_ID", FACET, below);
    }
}
