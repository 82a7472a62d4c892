/*
 * Runs a gate task by resolving the target of each of its dependencies, saving the resolved ones,
 * and then completing or failing the task. A dependency with an empty target id is skipped when it
 * already has a resolved target or is archived; otherwise a TargetIdResolutionFailedException ends
 * the run before anything is saved, and the task is failed asynchronously with that message.
 * Completion and failure are both sent through ReleaseActorService as the authenticated user; a
 * gate that is neither completable nor has aborted dependencies gets no call and stays as it is.
 */
package com.torrotro.xlrelease.domain.tasks.gate;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.FailureReasons;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskExecutor;
import com.torrotro.xlrelease.repository.DependencyRepository;
import com.torrotro.xlrelease.repository.DependencyTargetResolver;
import com.torrotro.xlrelease.script.TaskSoftReference;
import com.torrotro.xlrelease.user.User;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.jdk.javaapi.CollectionConverters;

@Component
public class GateTaskExecutor implements TaskExecutor<GateTask> {
    private static final Logger logger = LoggerFactory.getLogger(GateTaskExecutor.class);

    private DependencyRepository dependencyRepository;
    private ReleaseActorService releaseActorService;
    private DependencyTargetResolver dependencyTargetResolver;

    @Autowired
    public GateTaskExecutor(DependencyRepository dependencyRepository,
                            ReleaseActorService releaseActorService,
                            DependencyTargetResolver dependencyTargetResolver) {
        this.dependencyRepository = dependencyRepository;
        this.releaseActorService = releaseActorService;
        this.dependencyTargetResolver = dependencyTargetResolver;
    }

    @Override
    public Class<GateTask> getTaskClass() {
        return GateTask.class;
    }

    @Override
    public void execute(TaskSoftReference<GateTask> taskRef) {
        GateTask task = taskRef.get();
        try {
            logger.trace("starting execute for {}", task.getId());
            tryResolveTargetIdOfDependencies(task);
            completeOrFailIfNeeded(task);
        } catch (TargetIdResolutionFailedException e) {
            releaseActorService.failTaskAsync(task.getId(), FailureReasons.GATE_TASK_FAILED.format(e.getMessage()), User.AUTHENTICATED_USER);
        }
    }

    private void tryResolveTargetIdOfDependencies(GateTask gateTask) throws TargetIdResolutionFailedException {
        List<Dependency> updatedDependencies = new ArrayList<>();
        for (Dependency dependency : gateTask.getDependencies()) {
            String targetId = dependency.getTargetId();
            // For example, an archived dependency with an empty target id is skipped quietly and
            // left out of the list that is saved.
            if (Strings.isEmpty(targetId)) {
                if (!dependency.hasResolvedTarget() && !dependency.isArchived()) {
                    // Throwing ends the loop before the repository update, so targets resolved
                    // earlier in this call are not persisted.
                    throw new TargetIdResolutionFailedException(String.format("Missing target on dependency %s. Was it defined as a variable with an empty value?", dependency.getId()));
                }
                continue;
            }
            dependencyTargetResolver.resolveTarget(dependency);
            logger.trace("tryResolveTargetIdOfDependencies {} resolved target {}, isArchived = {}, isDone = {}", gateTask.getId(), dependency.getTargetId(), dependency.isArchived(), dependency.isDone());
            updatedDependencies.add(dependency);
        }

        // Only dependencies that went through resolveTarget are saved, converted to a Scala Seq
        // for the repository.
        dependencyRepository.update(gateTask.getRelease(), CollectionConverters.asScala(updatedDependencies).toSeq());
    }

    private void completeOrFailIfNeeded(final GateTask task) {
        // Completion is checked first; the aborted-dependency failure is only sent when the gate
        // is not completable.
        if (task.isCompletable()) {
            releaseActorService.markTaskAsDoneAsync(TaskStatus.COMPLETED, task.getId(), null, User.AUTHENTICATED_USER);
        } else if (task.hasAbortedDependencies()) {
            releaseActorService.failTaskAsync(task.getId(), FailureReasons.GATE_TASK_DEPENDS_ON_AN_ABORTED_RELEASE.format(task.getAbortedDependencyTitles()), User.AUTHENTICATED_USER);
        }

    }

}
