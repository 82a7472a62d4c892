/*
 * Carries a stored file's id, name and content type. When Jackson writes or reads it, the id
 * passes through the domain id serializer and deserializer, while the other two values are plain
 * fields.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Metadata of a stored file (attachment or logo): id, file name and content type.
 */
public class ArtifactView {
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private String filename;
    private String contentType;

    /**
     * Leaves all three fields null.
     */
    public ArtifactView() {
    }

    public ArtifactView(String id, String filename, String contentType) {
        this.id = id;
        this.filename = filename;
        this.contentType = contentType;
    }

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }
}
