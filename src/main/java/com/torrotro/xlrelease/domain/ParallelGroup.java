package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A task group whose tasks run at the same time; links between its direct tasks make a task wait
 * for another one.
 */
@Metadata(description = "A group of tasks that run in parallel, ordered only by the links between them.")
public class ParallelGroup extends TaskGroup {
    @Property(asContainment = true)
    protected Set<Link> links = new LinkedHashSet<>();

    public Set<Link> getLinks() {
        return links;
    }

    public void setLinks(Set<Link> links) {
        this.links = links == null ? new LinkedHashSet<>() : new LinkedHashSet<>(links);
    }

    /** The links that start or end at the task. */
    public Set<Link> getLinksOf(Task task) {
        return links.stream()
                .filter(link -> task.equals(link.getSource()) || task.equals(link.getTarget()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
