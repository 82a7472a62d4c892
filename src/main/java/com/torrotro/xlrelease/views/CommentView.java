/*
 * Read view of a comment: the constructor copies the id, text and both dates from the Comment and
 * takes the author view separately; only the text has a setter after construction.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import java.util.Date;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public class CommentView {
    /**
     * The id goes through the domain id serializer and deserializer in JSON rather than plain
     * string handling.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    protected String id;
    /**
     * These fields are protected, so subclasses can set them directly despite the lack of setters.
     */
    protected String text;
    protected Date date;
    protected Date creationDate;
    protected UserView author;

    /**
     * Leaves every field null.
     */
    public CommentView() {
    }

    public CommentView(Comment comment, UserView author) {
        this.id = comment.getId();
        this.text = comment.getText();
        this.date = comment.getDate();
        this.creationDate = comment.getCreationDate();
        this.author = author;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public UserView getAuthor() {
        return author;
    }

}
