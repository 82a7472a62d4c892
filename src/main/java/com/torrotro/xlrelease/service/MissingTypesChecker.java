package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Finds, at start, stored items whose type no class on the class path defines any more (e.g. the
 * plugin that defined it was removed). They stay stored, untouched, and are reported, since they
 * cannot be read until their type is back.
 */
@Component
public class MissingTypesChecker {
    private static final Logger logger = LoggerFactory.getLogger(MissingTypesChecker.class);
    // The tables that keep the type of each stored item in a column of their own.
    private static final List<String> TYPED_TABLES = List.of("XLR_CONFIGURATIONS", "XLR_FACETS");

    private final JdbcTemplate jdbcTemplate;

    public MissingTypesChecker(@Qualifier("xlrRepositoryJdbcTemplate") JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    public void cleanup() {
        for (String table : TYPED_TABLES) {
            jdbcTemplate.query("SELECT CI_TYPE, COUNT(*) FROM " + table + " GROUP BY CI_TYPE", resultSet -> {
                String typeName = resultSet.getString(1);
                if (!isDefined(typeName)) {
                    logger.warn("{} stored item(s) of type {} in {}: no plugin defines this type any more, they are kept but cannot be read.",
                            resultSet.getLong(2), typeName, table);
                }
            });
        }
    }

    /** No webhooks are stored in this server (they reach no outside host), so there is nothing to disable. */
    public void disableMissingWebhookEventTypes() {
    }

    private static boolean isDefined(String typeName) {
        return typeName.contains(".") && Type.valueOf(typeName).exists();
    }
}
