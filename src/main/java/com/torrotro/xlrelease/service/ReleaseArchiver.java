package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.config.ArchivingSettingsManager;
import com.torrotro.xlrelease.configuration.ArchivingSettings;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.SmartLifecycle;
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
 */
@Component
public class ReleaseArchiver implements SmartLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(ReleaseArchiver.class);
    private static final String SETTINGS_ID = "Configuration/settings/ArchivingSettings";
    private static final String COLUMNS = "RELEASE_ID, CI_UID, FOLDER_ID, TITLE, STATUS, KIND, ROOT_RELEASE_ID, STARTED_FROM_TASK_ID, "
            + "ORIGIN_TEMPLATE_ID, CALENDAR_TOKEN, START_DATE, END_DATE, CUSTOM_ARCHIVE_DATE, CONTENT";

    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;
    private final ArchivingService archivingService;
    private final ArchivingSettingsManager settingsManager;
    private final ConfigurationRepository configurationRepository;
    private final ReleaseRepository releaseRepository;
    private ThreadPoolTaskScheduler scheduler;

    public ReleaseArchiver(JdbcTemplate xlrRepositoryJdbcTemplate,
                           @Qualifier("xlrRepositoryTransactionManager") PlatformTransactionManager transactionManager,
                           ArchivingService archivingService, ArchivingSettingsManager settingsManager,
                           ConfigurationRepository configurationRepository, ReleaseRepository releaseRepository) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.archivingService = archivingService;
        this.settingsManager = settingsManager;
        this.configurationRepository = configurationRepository;
        this.releaseRepository = releaseRepository;
    }

    /** One run: the releases due now, until none is left or the run's time is up. Returns how many moved. */
    public synchronized int archiveDueReleases() {
        loadSettings();
        if (!settingsManager.getEnabled()) {
            return 0;
        }
        Date now = new Date();
        long deadline = System.currentTimeMillis() + 1000L * positive(settingsManager.getMaxSecondsPerRun(), 60);
        int pageSize = positive(settingsManager.getSearchPageSize(), 100);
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
                if (System.currentTimeMillis() >= deadline) {
                    break;
                }
                String releaseId = (String) row.get("RELEASE_ID");
                if (isDue(releaseId, (Date) row.get("END_DATE"), (Date) row.get("CUSTOM_ARCHIVE_DATE"), defaultAgeHours, now)) {
                    archive(releaseId);
                    movedInPage++;
                    pause();
                }
            }
            archived += movedInPage;
            offset += page.size() - movedInPage;
        }
        if (archived > 0) {
            logger.info("Archived {} releases", archived);
        }
        return archived;
    }

    private boolean isDue(String releaseId, Date endDate, Date customArchiveDate, int defaultAgeHours, Date now) {
        if (customArchiveDate != null && !customArchiveDate.after(now)) {
            return true;
        }
        Release release = releaseRepository.findById(releaseId);
        Integer hours = release.getCustomArchiveAgeHours() != null ? release.getCustomArchiveAgeHours() : defaultAgeHours;
        return release.isArchiveRelease() && hours >= 0 && endDate != null
                && endDate.getTime() + hours * 3_600_000L <= now.getTime();
    }

    /** Moves the release, with its tags, to the archive in one transaction. */
    public void archive(String releaseId) {
        transactionTemplate.executeWithoutResult(status -> {
            Integer uid = jdbcTemplate.queryForObject("SELECT CI_UID FROM XLR_RELEASES WHERE RELEASE_ID = ?", Integer.class, releaseId);
            archivingService.archiveAllIncomingDependencies(releaseId);
            jdbcTemplate.update("INSERT INTO XLR_ARCHIVED_RELEASES (" + COLUMNS + ") SELECT " + COLUMNS + " FROM XLR_RELEASES WHERE RELEASE_ID = ?", releaseId);
            jdbcTemplate.update("INSERT INTO XLR_ARCHIVED_RELEASE_TAGS (RELEASE_UID, TAG) SELECT RELEASE_UID, TAG FROM XLR_RELEASE_TAGS WHERE RELEASE_UID = ?", uid);
            jdbcTemplate.update("DELETE FROM XLR_RELEASE_TAGS WHERE RELEASE_UID = ?", uid);
            jdbcTemplate.update("DELETE FROM XLR_TASK_TAGS WHERE RELEASE_UID = ?", uid);
            jdbcTemplate.update("DELETE FROM XLR_RELEASES WHERE RELEASE_ID = ?", releaseId);
        });
        logger.debug("Archived release {}", releaseId);
    }

    /** The manager holds its own copy of some settings; the stored ones replace them before each run. */
    private void loadSettings() {
        if (!configurationRepository.exists(SETTINGS_ID)) {
            return;
        }
        ArchivingSettings stored = configurationRepository.read(SETTINGS_ID);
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
    }

    private void pause() {
        int seconds = positive(settingsManager.getSleepSecondsBetweenReleases(), 0);
        if (seconds > 0) {
            try {
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static int positive(Integer value, int otherwise) {
        return value == null || value < 0 ? otherwise : value;
    }

    private Instant nextRun(TriggerContext context) {
        String cron = null;
        try {
            cron = settingsManager.getArchivingJobCronSchedule();
            return new CronTrigger(cron).nextExecution(context);
        } catch (RuntimeException e) {
            logger.warn("Archiving schedule '{}' not usable ({}); trying again in a minute", cron, e.getMessage());
            return Instant.now().plusSeconds(60);
        }
    }

    private void runSafely() {
        try {
            archiveDueReleases();
        } catch (RuntimeException e) {
            logger.error("Archiving run failed", e);
        }
    }

    @Override
    public void start() {
        scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix("archiving-");
        scheduler.initialize();
        scheduler.schedule(this::runSafely, this::nextRun);
    }

    @Override
    public void stop() {
        if (scheduler != null) {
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
        return ServiceStarter.LIFECYCLE_PHASE + 2;
    }
}
