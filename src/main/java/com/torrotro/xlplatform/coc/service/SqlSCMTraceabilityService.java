package com.torrotro.xlplatform.coc.service;

import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.repository.sql.Sequences;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import scala.Option;
import tools.jackson.databind.json.JsonMapper;

/**
 * Keeps each piece of source control data as a row of XLR_CONFIGURATIONS: id
 * {@code Configuration/scm/SCMTraceabilityData<uid>}, the uid being the id given to the caller,
 * and the data as JSON. Its type name matches no CI type, so the configuration searches never
 * return it.
 */
@Service
@IsTransactional
public class SqlSCMTraceabilityService implements SCMTraceabilityService {
    static final String TYPE = "coc.SCMTraceabilityData";
    private static final String ID_PREFIX = "Configuration/scm/SCMTraceabilityData";

    private final JdbcTemplate jdbcTemplate;
    private final Sequences sequences;
    private final JsonMapper json = JsonMapper.builder().build();

    public SqlSCMTraceabilityService(@Qualifier("xlrRepositoryJdbcTemplate") JdbcTemplate jdbcTemplate, Sequences sequences) {
        this.jdbcTemplate = jdbcTemplate;
        this.sequences = sequences;
    }

    @Override
    public Option<Integer> persistOrDelete(PersistenceParams params) {
        if (params.data().isEmpty()) {
            if (params.existingId().isDefined()) {
                jdbcTemplate.update("DELETE FROM XLR_CONFIGURATIONS WHERE CI_UID = ? AND CI_TYPE = ?", params.existingId().get(), TYPE);
            }
            return Option.empty();
        }
        String content = json.writeValueAsString(params.data().get());
        if (params.existingId().isDefined()) {
            int updated = jdbcTemplate.update("UPDATE XLR_CONFIGURATIONS SET CONTENT = ? WHERE CI_UID = ? AND CI_TYPE = ?", content, params.existingId().get(), TYPE);
            if (updated > 0) {
                return params.existingId();
            }
        }
        int uid = sequences.next("CI_UID");
        jdbcTemplate.update("INSERT INTO XLR_CONFIGURATIONS (CI_ID, CI_UID, CI_TYPE, FOLDER_ID, TITLE, CONTENT) VALUES (?, ?, ?, NULL, NULL, ?)",
                ID_PREFIX + uid, uid, TYPE, content);
        return Option.apply(uid);
    }
}
