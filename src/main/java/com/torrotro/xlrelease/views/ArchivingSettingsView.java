/*
 * Takes a snapshot of an ArchivingSettings object. The constructor copies each of its values once
 * into a final field, and the getters hand those copies back, so the view keeps the values it was
 * built with even if the settings change afterwards. The values fall into three groups: archiving,
 * purging and release cleanup. Each group has its own switch, cron schedule, page size, time limit
 * per run and pause.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.configuration.ArchivingSettings;

/**
 * A read-only copy of the archiving settings.
 */
public class ArchivingSettingsView {
    /**
     * The archiving group is Boolean and Integer, so each field here holds null whenever the
     * settings gave null.
     */
    private final Boolean enabled;
    private final Boolean preArchivingEnabled;
    private final Integer releaseAgeToDeleteFromJcr;
    private final String archivingJobCronSchedule;
    private final Integer searchPageSize;
    private final Integer maxSecondsPerRun;
    private final Integer sleepSecondsBetweenReleases;
    /**
     * The purging group runs from purgingEnabled through purgingSleepSecondsBetweenReleases.
     * purgingEnabled and exportOnPurgeEnabled are primitives, so the view reports them as true or
     * false, never null.
     */
    private final boolean purgingEnabled;
    private final Integer maximumArchiveRetentionPeriod;
    private final String purgingJobCronSchedule;
    private final boolean exportOnPurgeEnabled;
    private final String purgeExportPath;
    private final Integer purgingSearchPageSize;
    private final Integer purgingMaxSecondsPerRun;
    private final Integer purgingSleepSecondsBetweenReleases;
    /**
     * The release cleanup group ends the list. releaseCleanupEnabled is a primitive like the two
     * purging flags.
     */
    private final boolean releaseCleanupEnabled;
    private final Integer releaseAgeToAbort;
    private final String releaseCleanupCronSchedule;
    private final Integer releaseCleanupSearchPageSize;
    private final Integer releaseCleanupMaxSecondsPerRun;
    private final Integer releaseCleanupSleepSecondsBetweenAbort;

    /**
     * The settings are read once and not kept, so the argument must not be null and the view holds
     * no reference back to it.
     */
    public ArchivingSettingsView(ArchivingSettings settings) {
        this.enabled = settings.getEnabled();
        this.preArchivingEnabled = settings.getPreArchivingEnabled();
        this.releaseAgeToDeleteFromJcr = settings.getReleaseAgeToDeleteFromJcr();
        this.archivingJobCronSchedule = settings.getArchivingJobCronSchedule();
        this.searchPageSize = settings.getSearchPageSize();
        this.maxSecondsPerRun = settings.getMaxSecondsPerRun();
        this.sleepSecondsBetweenReleases = settings.getSleepSecondsBetweenReleases();
        this.purgingEnabled = settings.getPurgingEnabled();
        this.maximumArchiveRetentionPeriod = settings.getMaximumArchiveRetentionPeriod();
        this.purgingJobCronSchedule = settings.getPurgingJobCronSchedule();
        this.exportOnPurgeEnabled = settings.getExportOnPurgeEnabled();
        this.purgeExportPath = settings.getPurgeExportPath();
        this.purgingSearchPageSize = settings.getPurgingSearchPageSize();
        this.purgingMaxSecondsPerRun = settings.getPurgingMaxSecondsPerRun();
        this.purgingSleepSecondsBetweenReleases = settings.getPurgingSleepSecondsBetweenReleases();
        // This is the only flag read through an is-style getter. Its getter in this view is
        // is-style as well, while the other two primitive flags keep get-style getters.
        this.releaseCleanupEnabled = settings.isReleaseCleanupEnabled();
        this.releaseAgeToAbort = settings.getReleaseAgeToAbort();
        this.releaseCleanupCronSchedule = settings.getReleaseCleanupCronSchedule();
        this.releaseCleanupSearchPageSize = settings.getReleaseCleanupSearchPageSize();
        this.releaseCleanupMaxSecondsPerRun = settings.getReleaseCleanupMaxSecondsPerRun();
        this.releaseCleanupSleepSecondsBetweenAbort = settings.getReleaseCleanupSleepSecondsBetweenAbort();
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getPreArchivingEnabled() {
        return preArchivingEnabled;
    }

    public Integer getReleaseAgeToDeleteFromJcr() {
        return releaseAgeToDeleteFromJcr;
    }

    public String getArchivingJobCronSchedule() {
        return archivingJobCronSchedule;
    }

    public Integer getSearchPageSize() {
        return searchPageSize;
    }

    public Integer getMaxSecondsPerRun() {
        return maxSecondsPerRun;
    }

    public Integer getSleepSecondsBetweenReleases() {
        return sleepSecondsBetweenReleases;
    }

    /**
     * This getter returns a primitive but keeps the get prefix, as getExportOnPurgeEnabled does.
     */
    public boolean getPurgingEnabled() {
        return purgingEnabled;
    }

    public Integer getMaximumArchiveRetentionPeriod() {
        return maximumArchiveRetentionPeriod;
    }

    public String getPurgingJobCronSchedule() {
        return purgingJobCronSchedule;
    }

    public boolean getExportOnPurgeEnabled() {
        return exportOnPurgeEnabled;
    }

    public String getPurgeExportPath() {
        return purgeExportPath;
    }

    public Integer getPurgingSearchPageSize() {
        return purgingSearchPageSize;
    }

    public Integer getPurgingMaxSecondsPerRun() {
        return purgingMaxSecondsPerRun;
    }

    public Integer getPurgingSleepSecondsBetweenReleases() {
        return purgingSleepSecondsBetweenReleases;
    }

    public boolean isReleaseCleanupEnabled() {
        return releaseCleanupEnabled;
    }

    public Integer getReleaseAgeToAbort() {
        return releaseAgeToAbort;
    }

    public String getReleaseCleanupCronSchedule() {
        return releaseCleanupCronSchedule;
    }

    public Integer getReleaseCleanupSearchPageSize() {
        return releaseCleanupSearchPageSize;
    }

    public Integer getReleaseCleanupMaxSecondsPerRun() {
        return releaseCleanupMaxSecondsPerRun;
    }

    /**
     * Like every getter here, this returns the value copied at construction. The class has no
     * setters.
     */
    public Integer getReleaseCleanupSleepSecondsBetweenAbort() {
        return releaseCleanupSleepSecondsBetweenAbort;
    }
}
