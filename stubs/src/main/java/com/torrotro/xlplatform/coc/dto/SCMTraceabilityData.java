/*
 * Stand-in for the maker's source control traceability data, which cannot be had here.
 */
package com.torrotro.xlplatform.coc.dto;

import java.util.Date;

/**
 * Where a template came from in source control: the commit it was read from, who made it and
 * when, the repository and the file.
 */
public class SCMTraceabilityData {
    private String kind;
    private String commit;
    private String author;
    private Date date;
    private String message;
    private String remote;
    private String fileName;

    public SCMTraceabilityData() {
    }

    public SCMTraceabilityData(String kind, String commit, String author, Date date, String message, String remote, String fileName) {
        this.kind = kind;
        this.commit = commit;
        this.author = author;
        this.date = date;
        this.message = message;
        this.remote = remote;
        this.fileName = fileName;
    }

    /** The kind of source control, such as git. */
    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRemote() {
        return remote;
    }

    public void setRemote(String remote) {
        this.remote = remote;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
