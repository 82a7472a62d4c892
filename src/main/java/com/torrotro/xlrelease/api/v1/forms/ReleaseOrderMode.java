package com.torrotro.xlrelease.api.v1.forms;

/**
 * The order of release search results; releases not started yet (or not ended, for end_date) come
 * last, and equal ones by title.
 */
public enum ReleaseOrderMode {
    start_date, end_date, title
}
