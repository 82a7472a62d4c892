/*
 * Reads the ids of releases that are in progress, paused, failing or failed, and asks the release
 * actor service to send each one's overdue notices. The Spring lifecycle calls start, which
 * schedules this work on the auxiliary executor, and stop, which cancels it; the runs field is the
 * state they share and isRunning reads.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.scheduler.RestartableScheduledExecutorService;
import com.torrotro.xlrelease.spring.configuration.ExecutorNames;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The overdue and due-soon notices: every half minute, on the auxiliary executor, each active
 * release and its tasks get the notices they are due ({@link ReleaseActorService#notifyOverdue}).
 */
@Component
public class OverdueNotifier implements SmartLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(OverdueNotifier.class);
    /**
     * Used both as the first delay and as the delay between runs, so the first run comes 30
     * seconds after start, and each later one comes 30 seconds after the previous run ends.
     */
    private static final long PERIOD_SECONDS = 30;

    private final JdbcTemplate jdbcTemplate;
    private final ReleaseActorService releaseActorService;
    private final RestartableScheduledExecutorService auxiliaryExecutor;
    /**
     * Null before start and after stop; isRunning reports whether it is set.
     */
    private ScheduledFuture<?> runs;

    public OverdueNotifier(JdbcTemplate xlrRepositoryJdbcTemplate, @Lazy ReleaseActorService releaseActorService,
                           @Qualifier(ExecutorNames.AUXILIARY_EXECUTOR_NAME) RestartableScheduledExecutorService auxiliaryExecutor) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
        this.releaseActorService = releaseActorService;
        this.auxiliaryExecutor = auxiliaryExecutor;
    }

    /** One run over the active releases; a release whose notices fail is tried again next run. */
    public void notifyActiveReleases() {
        List<String> releaseIds = jdbcTemplate.queryForList("SELECT RELEASE_ID FROM XLR_RELEASES WHERE STATUS IN (?, ?, ?, ?)", String.class,
                ReleaseStatus.IN_PROGRESS.name(), ReleaseStatus.PAUSED.name(), ReleaseStatus.FAILING.name(), ReleaseStatus.FAILED.name());
        for (String releaseId : releaseIds) {
            // Caught per release, so one release whose notices throw does not stop the notices of
            // the releases after it.
            try {
                releaseActorService.notifyOverdue(releaseId);
            } catch (RuntimeException e) {
                logger.warn("Overdue notices of release {} failed", releaseId, e);
            }
        }
    }

    /**
     * Catches whatever escapes a whole run, such as a failing query, so the scheduled task never
     * ends with an exception.
     */
    private void runSafely() {
        try {
            notifyActiveReleases();
        } catch (RuntimeException e) {
            logger.error("Overdue notices run failed", e);
        }
    }

    @Override
    public void start() {
        runs = auxiliaryExecutor.scheduleWithFixedDelay(this::runSafely, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        if (runs != null) {
            // Passing false lets a run already under way finish instead of interrupting it.
            runs.cancel(false);
            runs = null;
        }
    }

    @Override
    public boolean isRunning() {
        return runs != null;
    }

    @Override
    public int getPhase() {
        // Two phases above the service starter's, so Spring starts this after lifecycle beans of
        // lower phases and stops it before them.
        return ServiceStarter.LIFECYCLE_PHASE + 2;
    }
}
