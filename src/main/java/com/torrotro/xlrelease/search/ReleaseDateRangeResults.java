package com.torrotro.xlrelease.search;

import java.util.Date;

/**
 * The earliest start and the latest end of the releases a search finds; null when none has one.
 */
public class ReleaseDateRangeResults {
    private final Date from;
    private final Date to;

    public ReleaseDateRangeResults(Date from, Date to) {
        this.from = from;
        this.to = to;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }
}
