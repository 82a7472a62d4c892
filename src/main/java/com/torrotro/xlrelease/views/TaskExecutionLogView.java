/*
 * Mutable holder for an id, an execution number, the last job and chunk, and modified and end
 * times, set and read through plain accessors.
 */
package com.torrotro.xlrelease.views;

public class TaskExecutionLogView {

    private String id;
    private Integer executionNo;
    private Long lastJob;
    private Integer lastChunk;
    /**
     * Times are kept as Long values rather than Date, and every field is boxed, so each one can be
     * null when unset.
     */
    private Long modifiedDate;
    private Long endDate;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public Integer getExecutionNo() {
        return executionNo;
    }

    public void setExecutionNo(final Integer executionNo) {
        this.executionNo = executionNo;
    }

    public Long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(final Long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Long getLastJob() {
        return lastJob;
    }

    public void setLastJob(final Long lastJob) {
        this.lastJob = lastJob;
    }

    public Integer getLastChunk() {
        return lastChunk;
    }

    public void setLastChunk(Integer lastChunk) {
        this.lastChunk = lastChunk;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(final Long endDate) {
        this.endDate = endDate;
    }
}
