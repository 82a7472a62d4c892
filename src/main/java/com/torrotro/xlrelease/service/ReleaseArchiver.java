/*
 * Runs three jobs on one Spring task scheduler that is created in start() and dropped in stop():
 * archiving, purging and release clean-up. Each job looks up its cron expression again before
 * every run, so a changed schedule takes effect from the next firing, and a settings update
 * restarts the scheduler so the change applies at once. Every run first copies the stored
 * archiving settings into the shared ArchivingSettingsManager and then reads its limits from
 * there. The run methods are synchronized on this object, so no two runs overlap, even when
 * archiving is also triggered from outside.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.config.ArchivingSettingsManager;
import com.torrotro.xlrelease.configuration.ArchivingSettings;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.ConfigurationUpdatedEvent;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.events.Subscribe;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The archiving job: on the cron schedule of the archiving settings, completed and aborted releases
 * move from XLR_RELEASES to XLR_ARCHIVED_RELEASES (read by {@link ArchivingService}), with their
 * tags. A release is due when its archiving was requested (custom archive date passed), or when it
 * may be archived and its end lies its custom archive age, else the settings' age, in hours back.
 * Teams and attachment contents stay where they are. Started after the services, so the tables exist.
 * On their own schedules, when enabled, the purging deletes the archived releases that ended more than
 * the retention period (days) ago, each first written as JSON under the export path when asked, and the
 * release clean-up aborts the active releases started more than the age to abort (days) ago.
 */
@Component
public class ReleaseArchiver implements SmartLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(ReleaseArchiver.class);
    /**
     * The one id used both to read the stored settings and to pick out the update events that
     * concern this class.
     */
    private static final String SETTINGS_ID = "Configuration/settings/ArchivingSettings";
    /**
     * Used on both sides of the INSERT ... SELECT in archive(), so the live and archived tables
     * are matched column by column, in this order.
     */
    private static final String COLUMNS = "RELEASE_ID, CI_UID, FOLDER_ID, TITLE, STATUS, KIND, ROOT_RELEASE_ID, STARTED_FROM_TASK_ID, "
            + "ORIGIN_TEMPLATE_ID, CALENDAR_TOKEN, START_DATE, END_DATE, CUSTOM_ARCHIVE_DATE, CONTENT";

    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;
    private final ArchivingService archivingService;
    private final ArchivingSettingsManager settingsManager;
    private final ConfigurationRepository configurationRepository;
    private final ReleaseRepository releaseRepository;
    private final ReleaseActorService releaseActorService;
    /**
     * Null while stopped; isRunning() relies on that.
     */
    private ThreadPoolTaskScheduler scheduler;

    public ReleaseArchiver(JdbcTemplate xlrRepositoryJdbcTemplate,
                           @Qualifier("xlrRepositoryTransactionManager") PlatformTransactionManager transactionManager,
                           ArchivingService archivingService, ArchivingSettingsManager settingsManager,
                           ConfigurationRepository configurationRepository, ReleaseRepository releaseRepository,
                           @Lazy ReleaseActorService releaseActorService) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.archivingService = archivingService;
        this.settingsManager = settingsManager;
        this.configurationRepository = configurationRepository;
        this.releaseRepository = releaseRepository;
        this.releaseActorService = releaseActorService;
    }

    /** One run: the releases due now, until none is left or the run's time is up. Returns how many moved. */
    public synchronized int archiveDueReleases() {
        // Runs before the enabled check, so re-enabling in the stored settings is seen on the next
        // firing.
        loadSettings();
        if (!settingsManager.getEnabled()) {
            return 0;
        }
        Date now = new Date();
        // A missing or negative limit means 60 seconds; 0 gives a deadline of now, so the loop
        // body never runs.
        long deadline = System.currentTimeMillis() + 1000L * positive(settingsManager.getMaxSecondsPerRun(), 60);
        // A page size of 0 is kept, so the query returns no rows and the run ends at once.
        int pageSize = positive(settingsManager.getSearchPageSize(), 100);
        // -1 marks a missing default age; isDue rejects negative hours, so such releases are due
        // only by a custom archive date or a custom age.
        int defaultAgeHours = settingsManager.getReleaseAgeToDeleteFromJcr() == null ? -1 : settingsManager.getReleaseAgeToDeleteFromJcr();
        int archived = 0;
        int offset = 0;
        while (System.currentTimeMillis() < deadline) {
            List<Map<String, Object>> page = jdbcTemplate.queryForList("SELECT RELEASE_ID, END_DATE, CUSTOM_ARCHIVE_DATE FROM XLR_RELEASES"
                            + " WHERE STATUS IN (?, ?) ORDER BY END_DATE, RELEASE_ID LIMIT ? OFFSET ?",
                    ReleaseStatus.COMPLETED.name(), ReleaseStatus.ABORTED.name(), pageSize, offset);
            if (page.isEmpty()) {
                break;
            }
            int movedInPage = 0;
            for (Map<String, Object> row : page) {
                // The deadline is checked between releases, so a run can overrun by one move plus
                // its pause.
                if (System.currentTimeMillis() >= deadline) {
                    break;
                }
                String releaseId = (String) row.get("RELEASE_ID");
                if (isDue(releaseId, (Date) row.get("END_DATE"), (Date) row.get("CUSTOM_ARCHIVE_DATE"), defaultAgeHours, now)) {
                    archive(releaseId);
                    movedInPage++;
                    pause(settingsManager.getSleepSecondsBetweenReleases());
                }
            }
            archived += movedInPage;
            // Moved rows leave XLR_RELEASES and the rest stay ahead in the order, so only the rows
            // kept are skipped. For example, a page of 100 with 30 moved adds 70 to the offset.
            offset += page.size() - movedInPage;
        }
        if (archived > 0) {
            logger.info("Archived {} releases", archived);
        }
        return archived;
    }

    /**
     * Due when the custom archive date is at or before now, with no lookup. Otherwise the release
     * is loaded and its own age in hours wins over the default. For example, an end at 08:00 with
     * 24 hours is due from 08:00 the next day.
     */
    private boolean isDue(String releaseId, Date endDate, Date customArchiveDate, int defaultAgeHours, Date now) {
        if (customArchiveDate != null && !customArchiveDate.after(now)) {
            return true;
        }
        Release release = releaseRepository.findById(releaseId);
        Integer hours = release.getCustomArchiveAgeHours() != null ? release.getCustomArchiveAgeHours() : defaultAgeHours;
        // A missing end date never makes a release due by age.
        return release.isArchiveRelease() && hours >= 0 && endDate != null
                && endDate.getTime() + hours * 3_600_000L <= now.getTime();
    }

    /** Moves the release, with its tags, to the archive in one transaction. */
    public void archive(String releaseId) {
        // All steps commit together. A failure rolls them all back, so the release stays live and
        // whole.
        transactionTemplate.executeWithoutResult(status -> {
            // queryForObject throws when no row matches, so a release that is no longer live
            // aborts the transaction before anything is written.
            Integer uid = jdbcTemplate.queryForObject("SELECT CI_UID FROM XLR_RELEASES WHERE RELEASE_ID = ?", Integer.class, releaseId);
            // Runs inside the same transaction, before the copy, so it is rolled back with the
            // rest.
            archivingService.archiveAllIncomingDependencies(releaseId);
            jdbcTemplate.update("INSERT INTO XLR_ARCHIVED_RELEASES (" + COLUMNS + ") SELECT " + COLUMNS + " FROM XLR_RELEASES WHERE RELEASE_ID = ?", releaseId);
            // The tags are copied by CI_UID before the deletes below remove the live ones. Task
            // tags are deleted without being copied.
            jdbcTemplate.update("INSERT INTO XLR_ARCHIVED_RELEASE_TAGS (RELEASE_UID, TAG) SELECT RELEASE_UID, TAG FROM XLR_RELEASE_TAGS WHERE RELEASE_UID = ?", uid);
            jdbcTemplate.update("DELETE FROM XLR_RELEASE_TAGS WHERE RELEASE_UID = ?", uid);
            jdbcTemplate.update("DELETE FROM XLR_TASK_TAGS WHERE RELEASE_UID = ?", uid);
            jdbcTemplate.update("DELETE FROM XLR_RELEASES WHERE RELEASE_ID = ?", releaseId);
        });
        logger.debug("Archived release {}", releaseId);
    }

    /** One purging run: archived releases that ended more than the retention period ago, until none is left or the run's time is up. */
    public synchronized int purgeArchivedReleases() {
        loadSettings();
        Integer retentionDays = settingsManager.getMaximumArchiveRetentionPeriod();
        if (!settingsManager.getPurgingEnabled() || retentionDays == null || retentionDays < 0) {
            return 0;
        }
        // The retention period is in days, so 30 gives a cutoff 30 × 86,400,000 ms back. The long
        // factor keeps the product from overflowing int.
        Date endedBefore = new Date(System.currentTimeMillis() - retentionDays * 86_400_000L);
        long deadline = System.currentTimeMillis() + 1000L * positive(settingsManager.getPurgingMaxSecondsPerRun(), 60);
        int pageSize = positive(settingsManager.getPurgingSearchPageSize(), 100);
        int purged = 0;
        while (System.currentTimeMillis() < deadline) {
            // No offset is needed: each purged release leaves the table, so every query starts
            // from the oldest left.
            List<String> page = jdbcTemplate.queryForList("SELECT RELEASE_ID FROM XLR_ARCHIVED_RELEASES WHERE END_DATE <= ? ORDER BY END_DATE, RELEASE_ID LIMIT ?",
                    String.class, endedBefore, pageSize);
            if (page.isEmpty()) {
                break;
            }
            for (String releaseId : page) {
                if (System.currentTimeMillis() >= deadline) {
                    break;
                }
                purge(releaseId);
                purged++;
                pause(settingsManager.getPurgingSleepSecondsBetweenReleases());
            }
        }
        if (purged > 0) {
            logger.info("Purged {} archived releases", purged);
        }
        return purged;
    }

    /** Deletes the archived release with its tags and attachment contents, after writing it to the export path when export on purge is on. */
    private void purge(String releaseId) {
        // The export happens before the delete. If writing fails, the exception ends the whole run
        // and the release stays archived.
        if (settingsManager.getExportOnPurgeEnabled()) {
            String content = jdbcTemplate.queryForObject("SELECT CONTENT FROM XLR_ARCHIVED_RELEASES WHERE RELEASE_ID = ?", String.class, releaseId);
            try {
                // The file is named after the release id, under the configured path.
                Path file = Paths.get(settingsManager.getPurgeExportPath()).resolve(releaseId + ".json");
                // Creating the parent directories first means a missing export directory does not
                // fail the write.
                Files.createDirectories(file.getParent());
                Files.writeString(file, content);
            } catch (IOException e) {
                throw new UncheckedIOException("Release " + releaseId + " not exported, so not purged", e);
            }
        }
        // Tags, attachment contents and the release are deleted in one transaction, keyed by the
        // CI_UID read within it.
        transactionTemplate.executeWithoutResult(status -> {
            Integer uid = jdbcTemplate.queryForObject("SELECT CI_UID FROM XLR_ARCHIVED_RELEASES WHERE RELEASE_ID = ?", Integer.class, releaseId);
            jdbcTemplate.update("DELETE FROM XLR_ARCHIVED_RELEASE_TAGS WHERE RELEASE_UID = ?", uid);
            jdbcTemplate.update("DELETE FROM XLR_ATTACHMENT_CONTENT WHERE RELEASE_UID = ?", uid);
            jdbcTemplate.update("DELETE FROM XLR_ARCHIVED_RELEASES WHERE RELEASE_ID = ?", releaseId);
        });
        logger.debug("Purged archived release {}", releaseId);
    }

    /** One clean-up run: active releases started more than the age to abort ago are aborted, until none is left or the run's time is up. */
    public synchronized int abortOldReleases() {
        loadSettings();
        Integer ageDays = settingsManager.getReleaseAgeToAbort();
        if (!settingsManager.getReleaseCleanupEnabled() || ageDays == null || ageDays < 0) {
            return 0;
        }
        // The age is in days, worked out as in the purging cutoff.
        Date startedBefore = new Date(System.currentTimeMillis() - ageDays * 86_400_000L);
        long deadline = System.currentTimeMillis() + 1000L * positive(settingsManager.getReleaseCleanupMaxSecondsPerRun(), 60);
        int pageSize = positive(settingsManager.getReleaseCleanupSearchPageSize(), 100);
        int aborted = 0;
        // Counts only the releases whose abort failed. Aborted ones leave the active statuses and
        // drop out of the query, while failed ones stay in front and must be skipped.
        int offset = 0;
        while (System.currentTimeMillis() < deadline) {
            // Only these four statuses are aborted. PLANNED and finished releases are never
            // touched.
            List<String> page = jdbcTemplate.queryForList("SELECT RELEASE_ID FROM XLR_RELEASES WHERE STATUS IN (?, ?, ?, ?) AND START_DATE <= ?"
                            + " ORDER BY START_DATE, RELEASE_ID LIMIT ? OFFSET ?", String.class, ReleaseStatus.IN_PROGRESS.name(), ReleaseStatus.PAUSED.name(),
                    ReleaseStatus.FAILING.name(), ReleaseStatus.FAILED.name(), startedBefore, pageSize, offset);
            if (page.isEmpty()) {
                break;
            }
            for (String releaseId : page) {
                if (System.currentTimeMillis() >= deadline) {
                    break;
                }
                try {
                    releaseActorService.abortRelease(releaseId, "Aborted by the release clean-up: not finished " + ageDays + " days after its start.");
                    aborted++;
                } catch (RuntimeException e) {
                    logger.warn("Release {} not aborted by the clean-up: {}", releaseId, e.getMessage());
                    // For example, three failures on the first page make the next query start at
                    // offset 3.
                    offset++;
                }
                // The pause follows failed attempts too, so the rate limit holds either way.
                pause(settingsManager.getReleaseCleanupSleepSecondsBetweenAbort());
            }
        }
        if (aborted > 0) {
            logger.info("Aborted {} releases by the release clean-up", aborted);
        }
        return aborted;
    }

    /** The manager holds its own copy of some settings; the stored ones replace them before each run. */
    private void loadSettings() {
        // With nothing stored, the manager keeps whatever values it already holds.
        if (!configurationRepository.exists(SETTINGS_ID)) {
            return;
        }
        ArchivingSettings stored = configurationRepository.read(SETTINGS_ID);
        // The two switches change only when a value is stored. The integer settings below are
        // copied even when null, and positive() then falls back to its default.
        if (stored.getEnabled() != null && stored.getEnabled() != settingsManager.getEnabled()) {
            settingsManager.setEnabled(stored.getEnabled());
        }
        if (stored.getPreArchivingEnabled() != null && stored.getPreArchivingEnabled() != settingsManager.getPreArchivingEnabled()) {
            settingsManager.setPreArchivingEnabled(stored.getPreArchivingEnabled());
        }
        if (!Objects.equals(stored.getSearchPageSize(), settingsManager.getSearchPageSize())) {
            settingsManager.setSearchPageSize(stored.getSearchPageSize());
        }
        if (!Objects.equals(stored.getMaxSecondsPerRun(), settingsManager.getMaxSecondsPerRun())) {
            settingsManager.setMaxSecondsPerRun(stored.getMaxSecondsPerRun());
        }
        if (!Objects.equals(stored.getSleepSecondsBetweenReleases(), settingsManager.getSleepSecondsBetweenReleases())) {
            settingsManager.setSleepSecondsBetweenReleases(stored.getSleepSecondsBetweenReleases());
        }
        // The purging and clean-up limits follow the same copy-on-difference rule through
        // update().
        update(stored.getPurgingSearchPageSize(), settingsManager.getPurgingSearchPageSize(), settingsManager::setPurgingSearchPageSize);
        update(stored.getPurgingMaxSecondsPerRun(), settingsManager.getPurgingMaxSecondsPerRun(), settingsManager::setPurgingMaxSecondsPerRun);
        update(stored.getPurgingSleepSecondsBetweenReleases(), settingsManager.getPurgingSleepSecondsBetweenReleases(),
                settingsManager::setPurgingSleepSecondsBetweenReleases);
        update(stored.getReleaseCleanupSearchPageSize(), settingsManager.getReleaseCleanupSearchPageSize(), settingsManager::setReleaseCleanupSearchPageSize);
        update(stored.getReleaseCleanupMaxSecondsPerRun(), settingsManager.getReleaseCleanupMaxSecondsPerRun(), settingsManager::setReleaseCleanupMaxSecondsPerRun);
        update(stored.getReleaseCleanupSleepSecondsBetweenAbort(), settingsManager.getReleaseCleanupSleepSecondsBetweenAbort(),
                settingsManager::setReleaseCleanupSleepSecondsBetweenAbort);
    }

    /**
     * Calls the setter only when the stored value differs, null included.
     */
    private static void update(Integer stored, Integer current, Consumer<Integer> setter) {
        if (!Objects.equals(stored, current)) {
            setter.accept(stored);
        }
    }

    private void pause(Integer sleepSeconds) {
        // A null or negative pause means no pause.
        int seconds = positive(sleepSeconds, 0);
        if (seconds > 0) {
            try {
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it. The run itself
                // goes on.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static int positive(Integer value, int otherwise) {
        // Null and negative values fall back; zero is kept as a real value.
        return value == null || value < 0 ? otherwise : value;
    }

    private static Instant nextRun(TriggerContext context, String job, Supplier<String> schedule) {
        String cron = null;
        try {
            cron = schedule.get();
            // The expression is re-read on every firing, so a changed cron applies from the next
            // run.
            return new CronTrigger(cron).nextExecution(context);
        } catch (RuntimeException e) {
            logger.warn("{} schedule '{}' not usable ({}); trying again in a minute", job, cron, e.getMessage());
            // A missing or invalid cron does not stop the job; it retries a minute later. The log
            // shows null when the supplier itself threw.
            return Instant.now().plusSeconds(60);
        }
    }

    /**
     * Catches failures so they are logged with the job's name, including an export failure from
     * purge.
     */
    private static void runSafely(String job, Runnable run) {
        try {
            run.run();
        } catch (RuntimeException e) {
            logger.error("{} run failed", job, e);
        }
    }

    private void schedule(String job, Runnable run, Supplier<String> schedule) {
        // Each job pairs its guarded run with a trigger that reads its schedule anew for every
        // next time.
        scheduler.schedule(() -> runSafely(job, run), context -> nextRun(context, job, schedule));
    }

    /** Changed settings hold from now on, not only once a run on the old schedules is over. */
    @Subscribe
    public void onSettingsUpdated(ConfigurationUpdatedEvent event) {
        // Only the archiving settings matter, and a stopped service is not started by an update.
        if (SETTINGS_ID.equals(event.conf().getId()) && isRunning()) {
            stop();
            start();
        }
    }

    @Override
    public void start() {
        // A fresh scheduler is made on each start, because stop() shuts the old one down and drops
        // it. With the default pool size the three jobs share one thread.
        scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix("archiving-");
        scheduler.initialize();
        schedule("Archiving", this::archiveDueReleases, settingsManager::getArchivingJobCronSchedule);
        schedule("Purging", this::purgeArchivedReleases, settingsManager::getPurgingJobCronSchedule);
        schedule("Release clean-up", this::abortOldReleases, settingsManager::getReleaseCleanupCronSchedule);
    }

    @Override
    public void stop() {
        if (scheduler != null) {
            // Shutting down cancels the future firings of all three jobs. The null marks the
            // service as stopped.
            scheduler.shutdown();
            scheduler = null;
        }
    }

    @Override
    public boolean isRunning() {
        return scheduler != null;
    }

    @Override
    public int getPhase() {
        // Under SmartLifecycle a higher phase starts later and stops earlier, so this starts after
        // the services' phase.
        return ServiceStarter.LIFECYCLE_PHASE + 2;
    }
}
