package com.torrotro.xlrelease.domain.events;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * An event of the event bus. The bus fills in the name of the user who published it. Events are
 * values: equal when of one class with equal fields, the user name left out.
 */
public abstract class XLReleaseEvent {
    private String username;

    public String username() {
        return username;
    }

    public void username_$eq(String username) {
        this.username = username;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && EqualsBuilder.reflectionEquals(this, other, "username");
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, "username");
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
