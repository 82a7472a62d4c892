/*
 * Serves archiving, purging and release-cleanup settings from two sources. Paging sizes, per-run
 * time limits, sleep intervals and the archiving and pre-archiving switches are fields of this
 * instance. They are seeded once in the constructor and changed only through setters, which never
 * write to the repository. Schedules, ages, retention, export path and the purging, export and
 * cleanup switches are read from the stored configuration item on every call. Changes to the
 * pre-archiving switch can be pushed to one subscriber.
 */
package com.torrotro.xlrelease.config;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.configuration.ArchivingSettings;
import com.torrotro.xlrelease.repository.ConfigurationRepository;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manages archiving settings.
 * Some attributes are held locally, initialized from the type descriptor defaults;
 * the others are read from the stored archiving settings.
 */
@Component
public class ArchivingSettingsManager {

    private static final Logger logger = LoggerFactory.getLogger(ArchivingSettingsManager.class);

    private final ConfigurationRepository configurationRepository;

    /**
     * preArchivingEnabled and enabled are unboxed by their boolean getters, so a null passed to
     * their setters makes those getters throw NullPointerException.
     */
    private Boolean preArchivingEnabled;
    private Boolean enabled;
    private Integer searchPageSize;
    private Integer maxSecondsPerRun;
    private Integer sleepSecondsBetweenReleases;
    private Integer purgingSearchPageSize;
    private Integer purgingMaxSecondsPerRun;
    private Integer purgingSleepSecondsBetweenReleases;
    private Integer releaseCleanupSleepSecondsBetweenAbort;
    private Integer releaseCleanupSearchPageSize;
    private Integer releaseCleanupMaxSecondsPerRun;
    /**
     * Single slot: a later subscription replaces the earlier callback, and null means nobody is
     * notified.
     */
    private Consumer<Boolean> preArchivingEnabledChangedCallback;

    @Autowired
    public ArchivingSettingsManager(final ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
        initializeDefaults();
    }

    private void initializeDefaults() {
        // Builds a new instance from the type descriptor rather than reading
        // configurationRepository, so these fields start from the type's defaults, not from stored
        // values.
        ArchivingSettings defaults = Type.valueOf(ArchivingSettings.class)
                .getDescriptor()
                .newInstance("Configuration/settings/ArchivingSettings");

        this.preArchivingEnabled = defaults.getPreArchivingEnabled();
        this.enabled = defaults.getEnabled();
        this.searchPageSize = defaults.getSearchPageSize();
        this.maxSecondsPerRun = defaults.getMaxSecondsPerRun();
        this.sleepSecondsBetweenReleases = defaults.getSleepSecondsBetweenReleases();
        this.purgingMaxSecondsPerRun = defaults.getPurgingMaxSecondsPerRun();
        this.purgingSearchPageSize = defaults.getPurgingSearchPageSize();
        this.purgingSleepSecondsBetweenReleases = defaults.getPurgingSleepSecondsBetweenReleases();
        this.releaseCleanupSleepSecondsBetweenAbort = defaults.getReleaseCleanupSleepSecondsBetweenAbort();
        this.releaseCleanupSearchPageSize = defaults.getReleaseCleanupSearchPageSize();
        this.releaseCleanupMaxSecondsPerRun = defaults.getReleaseCleanupMaxSecondsPerRun();
    }

    public void subscribeToPreArchivingEnabledChanges(Consumer<Boolean> callback) {
        this.preArchivingEnabledChangedCallback = callback;
    }

    public boolean getPreArchivingEnabled() {
        return preArchivingEnabled;
    }

    public void setPreArchivingEnabled(final Boolean enabled) {
        logger.info("Setting pre-archiving enabled to be {}", enabled);
        // The callback runs before the field is assigned, so during the callback
        // getPreArchivingEnabled still returns the previous value. It is skipped when nothing
        // subscribed or when the argument is the same object as the current value.
        if (preArchivingEnabledChangedCallback != null && enabled != preArchivingEnabled) {
            preArchivingEnabledChangedCallback.accept(enabled);
        }
        this.preArchivingEnabled = enabled;

    }

    /**
     * Each stored-setting getter reads the configuration item anew, so values saved to the
     * repository show up on the next call.
     */
    public Integer getReleaseAgeToDeleteFromJcr() {
        return getStoredArchivingSettings().getReleaseAgeToDeleteFromJcr();
    }

    public String getArchivingJobCronSchedule() {
        return getStoredArchivingSettings().getArchivingJobCronSchedule();
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Only the in-memory value changes; the stored settings are left untouched.
     */
    public void setEnabled(final Boolean enabled) {
        logger.info("Setting archiving enabled to be {}", enabled);
        this.enabled = enabled;

    }

    public Integer getSearchPageSize() {
        return searchPageSize;
    }

    public void setSearchPageSize(final Integer searchPageSize) {
        logger.info("Setting archiving search page size to be {}", searchPageSize);
        this.searchPageSize = searchPageSize;

    }

    public Integer getMaxSecondsPerRun() {
        return maxSecondsPerRun;
    }

    public void setMaxSecondsPerRun(final Integer maxSecondsPerRun) {
        logger.info("Setting archiving max seconds per run to be {}", maxSecondsPerRun);
        this.maxSecondsPerRun = maxSecondsPerRun;

    }

    public Integer getSleepSecondsBetweenReleases() {
        return sleepSecondsBetweenReleases;
    }

    public void setSleepSecondsBetweenReleases(final Integer sleepSecondsBetweenReleases) {
        logger.info("Setting archiving sleep seconds between releases to be {}", sleepSecondsBetweenReleases);
        this.sleepSecondsBetweenReleases = sleepSecondsBetweenReleases;

    }

    public Integer getMaximumArchiveRetentionPeriod() {
        return getStoredArchivingSettings().getMaximumArchiveRetentionPeriod();
    }

    public String getPurgingJobCronSchedule() {
        return getStoredArchivingSettings().getPurgingJobCronSchedule();
    }

    public boolean getPurgingEnabled() {
        return getStoredArchivingSettings().getPurgingEnabled();
    }

    public String getPurgeExportPath() {
        return getStoredArchivingSettings().getPurgeExportPath();
    }

    public boolean getExportOnPurgeEnabled() {
        return getStoredArchivingSettings().getExportOnPurgeEnabled();
    }

    /**
     * Purging has its own page size, time limit and sleep, kept apart from the archiving ones
     * above, though both sets start from the same defaults object.
     */
    public Integer getPurgingSearchPageSize() {
        return purgingSearchPageSize;
    }

    public void setPurgingSearchPageSize(final Integer searchPageSize) {
        logger.info("Setting purging search page size to be {}", searchPageSize);
        this.purgingSearchPageSize = searchPageSize;
    }

    public Integer getPurgingMaxSecondsPerRun() {
        return purgingMaxSecondsPerRun;
    }

    public void setPurgingMaxSecondsPerRun(final Integer maxSecondsPerRun) {
        logger.info("Setting purging max seconds per run to be {}", maxSecondsPerRun);
        this.purgingMaxSecondsPerRun = maxSecondsPerRun;
    }

    public Integer getPurgingSleepSecondsBetweenReleases() {
        return purgingSleepSecondsBetweenReleases;
    }

    public void setPurgingSleepSecondsBetweenReleases(final Integer sleepSecondsBetweenReleases) {
        logger.info("Setting purging sleep seconds between releases to be {}", sleepSecondsBetweenReleases);
        this.purgingSleepSecondsBetweenReleases = sleepSecondsBetweenReleases;
    }

    public boolean getReleaseCleanupEnabled() {
        return getStoredArchivingSettings().isReleaseCleanupEnabled();
    }

    public Integer getReleaseAgeToAbort() {
        return getStoredArchivingSettings().getReleaseAgeToAbort();
    }

    /**
     * Release cleanup likewise keeps its own sleep, page size and time limit in memory, while its
     * switch, age and schedule come from storage.
     */
    public Integer getReleaseCleanupSleepSecondsBetweenAbort() {
        return releaseCleanupSleepSecondsBetweenAbort;
    }

    public void setReleaseCleanupSleepSecondsBetweenAbort(final Integer period) {
        logger.info("Setting release cleanup sleep seconds between abort to be {}", period);
        this.releaseCleanupSleepSecondsBetweenAbort = period;

    }

    public Integer getReleaseCleanupSearchPageSize() {
        return releaseCleanupSearchPageSize;
    }

    public void setReleaseCleanupSearchPageSize(final Integer searchPageSize) {
        logger.info("Setting release cleanup search page size to be {}", searchPageSize);
        this.releaseCleanupSearchPageSize = searchPageSize;
    }

    public Integer getReleaseCleanupMaxSecondsPerRun() {
        return releaseCleanupMaxSecondsPerRun;
    }

    public void setReleaseCleanupMaxSecondsPerRun(final Integer maxSecondsPerRun) {
        logger.info("Setting release cleanup max seconds per run to be {}", maxSecondsPerRun);
        this.releaseCleanupMaxSecondsPerRun = maxSecondsPerRun;
    }

    public String getReleaseCleanupCronSchedule() {
        return getStoredArchivingSettings().getReleaseCleanupCronSchedule();
    }

    /**
     * Reads the same configuration ID that initializeDefaults uses for its defaults instance. No
     * result is cached in this class, so each call hits the repository.
     */
    private ArchivingSettings getStoredArchivingSettings() {
        return configurationRepository.read("Configuration/settings/ArchivingSettings");
    }
}
