/*
 * Creates and removes dependency links between direct children of a parallel group. Creation loads
 * the container, source and target without decoration and builds the link. It then checks the
 * container type, that the container has not started, that the source-target pair is new and that
 * both ends sit directly in the container, all before changing any state. Deleting an id that is
 * not found is logged at debug level and otherwise ignored. A successful delete makes the target
 * wait for its scheduled start date if it did not already, rebuilds the group's link set without
 * the link, persists the delete and then publishes the collected events.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.LinkBuilder;
import com.torrotro.xlrelease.domain.Link;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.LinkCreatedEvent;
import com.torrotro.xlrelease.domain.events.LinkDeletedEvent;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.LinkRepository;

import io.micrometer.core.annotation.Timed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class LinkService {
    private static final Logger logger = LoggerFactory.getLogger(LinkService.class);

    private CiIdService ciIdService;
    private TaskService taskService;
    private XLReleaseEventBus eventBus;
    private LinkRepository linkRepository;

    @Autowired
    public LinkService(CiIdService ciIdService, TaskService taskService, XLReleaseEventBus eventBus, LinkRepository linkRepository) {
        this.ciIdService = ciIdService;
        this.taskService = taskService;
        this.eventBus = eventBus;
        this.linkRepository = linkRepository;
    }

    @Timed
    public Link create(String containerId, String sourceId, String targetId) {
        Task container = taskService.getTaskWithoutDecoration(containerId);
        Task source = taskService.getTaskWithoutDecoration(sourceId);
        Task target = taskService.getTaskWithoutDecoration(targetId);

        // The link is built before the checks because uniqueLinkWithinContainer compares its
        // source and target with the existing links.
        Link link = LinkBuilder.newLink()
                .withId(ciIdService.getUniqueId(Type.valueOf(Link.class), containerId))
                .withSource(source)
                .withTarget(target)
                .build();

        // The type check must come first: uniqueLinkWithinContainer and the later cast both treat
        // the container as a ParallelGroup and would throw ClassCastException otherwise.
        Preconditions.checkArgument(container instanceof ParallelGroup, "You can't add a link to a container that's not a parallel group.");
        Preconditions.checkState(!container.hasBeenStarted(), "You can't add a link to a container that has already been started.");
        Preconditions.checkState(uniqueLinkWithinContainer(container, link), "You can't add the same link twice within a parallel group.");
        // Both ends must have this exact container as parent; a task nested deeper inside the
        // group fails with IllegalArgumentException.
        Preconditions.checkArgument(source.getContainer().equals(container), "You can't add a link whose source isn't a direct child of the container.");
        Preconditions.checkArgument(target.getContainer().equals(container), "You can't add a link whose target isn't a direct child of the container.");
        ParallelGroup parallelGroup = (ParallelGroup) container;
        LockedTaskOperationChecks.checkCreateTaskLink(parallelGroup);

        // Both sides of the association are set in memory before persisting, so the group's link
        // set and the link's back-reference agree.
        parallelGroup.getLinks().add(link);
        link.setParallelGroup(parallelGroup);

        linkRepository.create(link);
        eventBus.publish(new LinkCreatedEvent(link));
        return link;
    }

    @Timed
    public void delete(String linkId) {

        try {
            Link link = linkRepository.findById(linkId);
            ParallelGroup parallelGroup = link.getParallelGroup();
            Preconditions.checkState(!parallelGroup.hasBeenStarted(), "Can't remove a link from a container that has already been started");
            LockedTaskOperationChecks.checkRemoveTaskLink(parallelGroup);

            // the link's target is made to wait for its scheduled start date
            Task target = link.getTarget();
            // Events are collected and published only after the repository delete, so a failed
            // delete publishes none of them.
            List<XLReleaseEvent> events = new ArrayList<>();

            events.add(new LinkDeletedEvent(link));
            // The target is cloned and updated only when it is not already waiting, so at most one
            // TaskUpdatedEvent is added and an unchanged target produces none.
            boolean isTargetNeedUpdate = !target.isWaitForScheduledStartDate();

            if(isTargetNeedUpdate) {
                Task original = CiCloneHelper.cloneCi(target);
                target.setWaitForScheduledStartDate(true);
                events.add(new TaskUpdatedEvent(original, target));
            }

            Set<Link> links = link.getParallelGroup().getLinks();
            // A new set is built by id comparison, so removal does not depend on how Link
            // implements equals.
            Set<Link> newLinks = links.stream().filter(l -> !l.getId().equals(link.getId())).collect(Collectors.toSet());
            link.getParallelGroup().setLinks(newLinks);

            linkRepository.delete(link);
            events.forEach(eventBus::publish);

        } catch (NotFoundException e) {
            // Any NotFoundException inside the block ends here, making delete of an unknown id a
            // no-op instead of an error.
            logger.debug(String.format("Link with id %s not found in repository, skipping delete", linkId));
        }
    }

    /**
     * A duplicate is an existing link with the same source and the same target; direction counts,
     * so with A to B present, B to A is still accepted.
     */
    private boolean uniqueLinkWithinContainer(Task container, Link newLink) {
        Collection<Link> links = ((ParallelGroup) container).getLinks();

        for (Link link : links) {
            if (Objects.equals(newLink.getSource(), link.getSource()) && Objects.equals(newLink.getTarget(), link.getTarget())) {
                return false;
            }
        }
        return true;
    }

}
