package com.torrotro.xlrelease.domain.tasks.gate;

import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.GateConditionUpdatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseUpdatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.events.Subscribe;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.scheduler.WorkManager;
import com.torrotro.xlrelease.script.TaskSoftReference;
import com.torrotro.xlrelease.service.DependencyService;

import org.springframework.context.annotation.Lazy;
import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Evaluates running gates again when what they wait for changes: a condition of the gate is checked
 * (the gate changes while it runs), or a release, phase or task that gates of other releases depend
 * on is done or aborted.
 */
@Component
public class GateTaskTrigger {
    private final GateTaskExecutor gateTaskExecutor;
    private final DependencyService dependencyService;
    private final TaskRepository taskRepository;
    private final WorkManager workManager;

    public GateTaskTrigger(@Lazy GateTaskExecutor gateTaskExecutor, @Lazy DependencyService dependencyService,
                           TaskRepository taskRepository, WorkManager workManager) {
        this.gateTaskExecutor = gateTaskExecutor;
        this.dependencyService = dependencyService;
        this.taskRepository = taskRepository;
        this.workManager = workManager;
    }

    @Subscribe
    public void onTaskUpdated(TaskUpdatedEvent event) {
        Task task = event.updated();
        if (task instanceof GateTask && task.getStatus() == TaskStatus.IN_PROGRESS && event.original().getStatus() == TaskStatus.IN_PROGRESS) {
            evaluate(task.getId());
        } else if (task.getStatus() != event.original().getStatus() && task.getStatus().isDone()) {
            evaluateIncomingGates(task.getId());
        }
    }

    @Subscribe
    public void onGateConditionUpdated(GateConditionUpdatedEvent event) {
        evaluate(event.gate().getId());
    }

    @Subscribe
    public void onPhaseUpdated(PhaseUpdatedEvent event) {
        if (event.updated().isDefunct() && !event.original().isDefunct()) {
            evaluateIncomingGates(event.updated().getId());
        }
    }

    @Subscribe
    public void onReleaseUpdated(ReleaseUpdatedEvent event) {
        if (event.updated().isDefunct() && !event.original().isDefunct()) {
            evaluateIncomingGates(event.updated().getId());
        }
    }

    private void evaluateIncomingGates(String id) {
        String releaseId = Ids.releaseIdFrom(id);
        inBackground(() -> dependencyService.findActiveIncomingGateIds(releaseId).forEach(this::evaluateNow));
    }

    private void evaluate(String gateId) {
        inBackground(() -> evaluateNow(gateId));
    }

    private void evaluateNow(String gateId) {
        if (taskRepository.exists(gateId) && taskRepository.findById(gateId) instanceof GateTask gate && gate.getStatus() == TaskStatus.IN_PROGRESS) {
            gateTaskExecutor.execute(new TaskSoftReference<>(gate, taskRepository::findById));
        }
    }

    /** Runs the work on the work manager once the change that triggers it is committed. */
    private void inBackground(Runnable work) {
        afterCommit(() -> workManager.submit(new DelegatingSecurityContextRunnable(work)));
    }

    private static void afterCommit(Runnable work) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    work.run();
                }
            });
        } else {
            work.run();
        }
    }
}
