package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;
import java.util.Objects;

/**
 * A comment on a task: its text, who wrote it, when it was created and when its text last changed.
 */
@Metadata(description = "A comment on a task.")
public class Comment extends BaseConfigurationItem {
    @Property(size = Property.Size.LARGE)
    private String text;
    @Property
    private String author;
    /** When the text was last set. */
    @Property
    private Date date;
    @Property
    private Date creationDate;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /** Comments with an id are the same comment when their ids are; a comment without an id is only itself. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof Comment comment && id != null && id.equals(comment.id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
