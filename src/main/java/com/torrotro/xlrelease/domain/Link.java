/*
 * Holds one ordering link inside a parallel group as three references: the owning group, the
 * source task and the target task. The setters store whatever they are given.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * An ordering link between two tasks of a parallel group: the target starts once the source is done.
 */
@Metadata(description = "An ordering link between two tasks of a parallel group.")
public class Link extends BaseConfigurationItem {
    /**
     * ParallelGroup.getLinksOf picks links by comparing their source and target with a task, not
     * by reading this field.
     */
    @Property(asContainment = true)
    private ParallelGroup parallelGroup;
    @Property(required = true)
    private Task source;
    @Property(required = true)
    private Task target;

    public ParallelGroup getParallelGroup() {
        return parallelGroup;
    }

    public void setParallelGroup(ParallelGroup parallelGroup) {
        this.parallelGroup = parallelGroup;
    }

    public Task getSource() {
        return source;
    }

    public void setSource(Task source) {
        this.source = source;
    }

    public Task getTarget() {
        return target;
    }

    public void setTarget(Task target) {
        this.target = target;
    }
}
