package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.checks.Checks;

import java.util.Optional;

/**
 * A page of search results: the page number (from 0), the results per page, and how many folder
 * levels below the searched folder are included (1: the folder's own items). An unpaged search
 * returns all its results.
 */
public record Page(long page, long resultsPerPage, int depth, boolean unpaged) {
    private static final long DEFAULT_PAGE = 0;
    private static final long DEFAULT_RESULTS_PER_PAGE = 100;
    private static final int DEFAULT_DEPTH = 1;

    public Page {
        Checks.checkArgument(page >= 0, "Page number cannot be negative");
        Checks.checkArgument(resultsPerPage > 0, "Number of results per page must be positive");
    }

    public static Integer DEFAULT_DEPTH() {
        return DEFAULT_DEPTH;
    }

    /** A page from optional numbers (or numeric texts); the defaults fill in what is missing. */
    public static Page parse(Optional<?> page, Optional<?> resultsPerPage, Optional<?> depth) {
        return new Page(number(page, "page").orElse(DEFAULT_PAGE),
                number(resultsPerPage, "resultsPerPage").orElse(DEFAULT_RESULTS_PER_PAGE),
                number(depth, "depth").map(Long::intValue).orElse(DEFAULT_DEPTH),
                false);
    }

    /** The index of the first result of the page. */
    public long offset() {
        return page * resultsPerPage;
    }

    private static Optional<Long> number(Optional<?> value, String name) {
        return value.map(given -> {
            if (given instanceof Number number) {
                return number.longValue();
            }
            try {
                return Long.parseLong(given.toString().trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format("'%s' is not a number for %s", given, name), e);
            }
        });
    }
}
