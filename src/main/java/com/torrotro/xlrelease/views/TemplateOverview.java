/*
 * Summarises a template Release as one row of the templates overview. The Release constructor
 * copies the template's identifying and descriptive properties once. The no-argument constructor
 * with setters lets the same row be filled field by field, as Jackson does when reading it.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import java.util.List;
import java.util.Set;

import tools.jackson.databind.annotation.JsonSerialize;

/**
 * One row of the templates overview.
 */
public class TemplateOverview {
    /**
     * Only serialization of the id is customised here, through DomainIdSerializer; unlike
     * TaskFullView's id, no deserializer is named.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private String id;
    private String title;
    private String description;
    private ReleaseKind kind;
    private List<String> tags;
    private String author;
    private Set<String> categories;

    public TemplateOverview() {
    }

    /**
     * Each field takes the template getter's result directly, so a null returned by the template
     * stays null in the row and the row does not change when the template later does.
     */
    public TemplateOverview(Release template) {
        id = template.getId();
        title = template.getTitle();
        description = template.getDescription();
        kind = template.getKind();
        // The tags list and the categories set are stored as the template returns them; the row
        // makes no copy of its own here.
        tags = template.getTags();
        author = template.getAuthor();
        categories = template.getCategories();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ReleaseKind getKind() {
        return kind;
    }

    public void setKind(ReleaseKind kind) {
        this.kind = kind;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Set<String> getCategories() {
        return categories;
    }

    public void setCategories(Set<String> categories) {
        // Replaces the categories set as a whole; null is accepted and returned as it is by
        // getCategories.
        this.categories = categories;
    }
}
