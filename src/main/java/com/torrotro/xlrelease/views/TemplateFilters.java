package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.ReleaseKind;

import java.util.List;

/**
 * What a template search looks for; what is left empty does not filter. The title matches a part
 * of the title ignoring case and the tags must all be on the template.
 */
public class TemplateFilters {
    private String folderId;
    private String title;
    private List<String> tags;
    private ReleaseKind kind;

    public TemplateFilters() {
    }

    public TemplateFilters(String folderId, String title, List<String> tags, ReleaseKind kind) {
        this.folderId = folderId;
        this.title = title;
        this.tags = tags;
        this.kind = kind;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public ReleaseKind getKind() {
        return kind;
    }

    public void setKind(ReleaseKind kind) {
        this.kind = kind;
    }
}
