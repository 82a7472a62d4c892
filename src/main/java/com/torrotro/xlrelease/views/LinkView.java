/*
 * Reduces a Link to three ids: its own, its source's and its target's. TO_LINK_VIEW wraps the
 * constructor as a Guava Function for use in transforms.
 */
package com.torrotro.xlrelease.views;

import com.google.common.base.Function;
import com.torrotro.xlrelease.domain.Link;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public class LinkView {

    /**
     * All three ids share the domain id serializer and deserializer in JSON.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;

    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String sourceId;

    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String targetId;

    public LinkView() {
    }

    public LinkView(Link link) {
        this.id = link.getId();
        // Only the source is checked for null; when it is present the target is read too, and when
        // it is absent both ids stay null.
        if(link.getSource() != null) {
            this.sourceId = link.getSource().getId();
            this.targetId = link.getTarget().getId();
        }
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getTargetId() {
        return targetId;
    }

    /**
     * Holds no state, so one shared instance serves every caller.
     */
    public static final Function<Link, LinkView> TO_LINK_VIEW = new Function<Link, LinkView>() {
        @Override
        public LinkView apply(Link link) {
            return new LinkView(link);
        }
    };

}
