/*
 * Describes moving an item from one index in an origin container to an index in a target
 * container, as two indexes and two container ids. It is Serializable and is filled through its
 * setters.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import java.io.Serializable;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public class MovementIndexes implements Serializable{

    /**
     * Boxed Integers, so an index can be null when it is not supplied.
     */
    private Integer originIndex;
    private Integer targetIndex;

    /**
     * Both container ids go through the domain id serializer and deserializer in JSON, while the
     * indexes use default number handling.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String originContainerId;

    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String targetContainerId;

    public Integer getOriginIndex() {
        return originIndex;
    }

    public void setOriginIndex(Integer originIndex) {
        this.originIndex = originIndex;
    }

    public Integer getTargetIndex() {
        return targetIndex;
    }

    public void setTargetIndex(Integer targetIndex) {
        this.targetIndex = targetIndex;
    }

    public String getOriginContainerId() {
        return originContainerId;
    }

    public void setOriginContainerId(String originContainerId) {
        this.originContainerId = originContainerId;
    }

    public String getTargetContainerId() {
        return targetContainerId;
    }

    public void setTargetContainerId(String targetContainerId) {
        this.targetContainerId = targetContainerId;
    }
}
