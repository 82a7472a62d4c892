/*
 * Hands out numbered values from named counters. Each call runs in a new transaction of its own,
 * so a value once taken is committed even when the caller's transaction rolls back, and it is not
 * handed out again. The synchronized modifier keeps callers in this process from entering it
 * together.
 */
package com.torrotro.xlrelease.repository.sql;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Named counters in the database (table XLR_SEQUENCES), e.g. the numeric uids of CIs.
 */
@Component
public class Sequences {
    private final JdbcTemplate jdbcTemplate;

    public Sequences(JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    /** The next value of the counter, starting at 1. */
    @Transactional(transactionManager = "xlrRepositoryTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public synchronized int next(String name) {
        // NEXT_VALUE holds the value to hand out next; the update raises it first, so stored 5
        // becomes 6 and 5 is returned.
        if (jdbcTemplate.update("UPDATE XLR_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + 1 WHERE NAME = ?", name) == 0) {
            // No row was updated, so this is the counter's first use; storing 2 makes the next
            // call return 2.
            jdbcTemplate.update("INSERT INTO XLR_SEQUENCES (NAME, NEXT_VALUE) VALUES (?, ?)", name, 2);
            return 1;
        }
        Long next = jdbcTemplate.queryForObject("SELECT NEXT_VALUE FROM XLR_SEQUENCES WHERE NAME = ?", Long.class, name);
        return (int) (next - 1);
    }
}
