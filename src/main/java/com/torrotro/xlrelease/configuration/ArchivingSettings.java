/*
 * Holds the archiving, purging and release clean-up settings as plain properties, each with a
 * @Property default. The three jobs share one shape: an on/off switch, a cron schedule, a page
 * size, a time budget per run and a pause between items. The accessors only read and write fields,
 * with no checks, so the negative "never" values and other ranges are up to the code that reads
 * them. Boxed fields can be null; primitive ones cannot.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseSettings;

/**
 * When finished releases move to the archive, and the purging and clean-up of old releases.
 * Stored as {@code Configuration/settings/ArchivingSettings}.
 */
@Metadata(description = "Archiving.")
public class ArchivingSettings extends BaseSettings {

    /**
     * Boxed, so an instance made with the Java constructor holds null here until a value is set;
     * readers need to handle null as well as true and false.
     */
    @Property(description = "Whether finished releases are moved to the archive.", defaultValue = "true")
    private Boolean enabled;

    @Property(description = "Whether finished releases are prepared for the archive before they move.", defaultValue = "true")
    private Boolean preArchivingEnabled;

    /**
     * Worked default: 720 hours is 30 days after a release ends.
     */
    @Property(description = "Hours after its end before a finished release moves to the archive, unless the release sets its own.", defaultValue = "720")
    private Integer releaseAgeToDeleteFromJcr;

    /**
     * Six fields, seconds first: 0 0/5 * * * * fires at second 0 of minutes 0, 5, 10 and so on,
     * that is every five minutes.
     */
    @Property(description = "When the archiving runs (cron: second minute hour day month weekday).", defaultValue = "0 0/5 * * * *")
    private String archivingJobCronSchedule;

    @Property(description = "Releases looked up per archiving step.", defaultValue = "100")
    private Integer searchPageSize;

    /**
     * With the defaults, releases still left when 60 seconds are up wait for the next run, at most
     * five minutes later.
     */
    @Property(description = "Seconds an archiving run may take; the rest waits for the next run.", defaultValue = "60")
    private Integer maxSecondsPerRun;

    /**
     * The default 0 means no pause between releases.
     */
    @Property(description = "Seconds the archiving waits between two releases.", defaultValue = "0")
    private Integer sleepSecondsBetweenReleases;

    /**
     * Primitive boolean: false both by its default value and by the Java default, unlike the boxed
     * enabled above.
     */
    @Property(description = "Whether archived releases older than the retention period are removed.", defaultValue = "false")
    private boolean purgingEnabled;

    /**
     * With the default -1, nothing is purged for age even when purgingEnabled is true.
     */
    @Property(description = "Days an archived release is kept; negative for ever.", defaultValue = "-1")
    private Integer maximumArchiveRetentionPeriod;

    /**
     * Daily at 02:00:00, in the same six-field form.
     */
    @Property(description = "When the purging runs.", defaultValue = "0 0 2 * * *")
    private String purgingJobCronSchedule;

    /**
     * Applies only when purging runs; the exports go to purgeExportPath.
     */
    @Property(description = "Whether a purged release is first exported.", defaultValue = "false")
    private boolean exportOnPurgeEnabled;

    /**
     * The default is a relative path with no leading slash.
     */
    @Property(description = "Folder of the exports of purged releases.", defaultValue = "exports/purged")
    private String purgeExportPath;

    @Property(description = "Releases looked up per purging step.", defaultValue = "100")
    private Integer purgingSearchPageSize;

    @Property(description = "Seconds a purging run may take.", defaultValue = "60")
    private Integer purgingMaxSecondsPerRun;

    @Property(description = "Seconds the purging waits between two releases.", defaultValue = "0")
    private Integer purgingSleepSecondsBetweenReleases;

    /**
     * Primitive, false by default. Releases are aborted only when this is true and
     * releaseAgeToAbort is not negative.
     */
    @Property(description = "Whether releases not finished after the age to abort are aborted.", defaultValue = "false")
    private boolean releaseCleanupEnabled;

    @Property(description = "Days after its start before an unfinished release is aborted; negative for never.", defaultValue = "-1")
    private Integer releaseAgeToAbort;

    /**
     * Daily at 03:00:00, an hour after the purging default.
     */
    @Property(description = "When the release clean-up runs.", defaultValue = "0 0 3 * * *")
    private String releaseCleanupCronSchedule;

    /**
     * The clean-up's page size, time budget and pause mirror the archiving ones, with the same
     * defaults of 100, 60 and 0.
     */
    @Property(description = "Releases looked up per clean-up step.", defaultValue = "100")
    private Integer releaseCleanupSearchPageSize;

    @Property(description = "Seconds a clean-up run may take.", defaultValue = "60")
    private Integer releaseCleanupMaxSecondsPerRun;

    @Property(description = "Seconds the clean-up waits between two aborts.", defaultValue = "0")
    private Integer releaseCleanupSleepSecondsBetweenAbort;

    public ArchivingSettings() {
    }

    /**
     * Returns the boxed value, which may be null; unboxing a null into a boolean throws a
     * NullPointerException.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getPreArchivingEnabled() {
        return preArchivingEnabled;
    }

    public void setPreArchivingEnabled(Boolean preArchivingEnabled) {
        this.preArchivingEnabled = preArchivingEnabled;
    }

    public Integer getReleaseAgeToDeleteFromJcr() {
        return releaseAgeToDeleteFromJcr;
    }

    public void setReleaseAgeToDeleteFromJcr(Integer releaseAgeToDeleteFromJcr) {
        this.releaseAgeToDeleteFromJcr = releaseAgeToDeleteFromJcr;
    }

    public String getArchivingJobCronSchedule() {
        return archivingJobCronSchedule;
    }

    public void setArchivingJobCronSchedule(String archivingJobCronSchedule) {
        this.archivingJobCronSchedule = archivingJobCronSchedule;
    }

    public Integer getSearchPageSize() {
        return searchPageSize;
    }

    public void setSearchPageSize(Integer searchPageSize) {
        this.searchPageSize = searchPageSize;
    }

    public Integer getMaxSecondsPerRun() {
        return maxSecondsPerRun;
    }

    public void setMaxSecondsPerRun(Integer maxSecondsPerRun) {
        this.maxSecondsPerRun = maxSecondsPerRun;
    }

    public Integer getSleepSecondsBetweenReleases() {
        return sleepSecondsBetweenReleases;
    }

    public void setSleepSecondsBetweenReleases(Integer sleepSecondsBetweenReleases) {
        this.sleepSecondsBetweenReleases = sleepSecondsBetweenReleases;
    }

    /**
     * Uses get, as getExportOnPurgeEnabled does, while isReleaseCleanupEnabled uses is; a lookup
     * by accessor name must use the form each field has.
     */
    public boolean getPurgingEnabled() {
        return purgingEnabled;
    }

    public void setPurgingEnabled(boolean purgingEnabled) {
        this.purgingEnabled = purgingEnabled;
    }

    public Integer getMaximumArchiveRetentionPeriod() {
        return maximumArchiveRetentionPeriod;
    }

    public void setMaximumArchiveRetentionPeriod(Integer maximumArchiveRetentionPeriod) {
        this.maximumArchiveRetentionPeriod = maximumArchiveRetentionPeriod;
    }

    public String getPurgingJobCronSchedule() {
        return purgingJobCronSchedule;
    }

    public void setPurgingJobCronSchedule(String purgingJobCronSchedule) {
        this.purgingJobCronSchedule = purgingJobCronSchedule;
    }

    public boolean getExportOnPurgeEnabled() {
        return exportOnPurgeEnabled;
    }

    public void setExportOnPurgeEnabled(boolean exportOnPurgeEnabled) {
        this.exportOnPurgeEnabled = exportOnPurgeEnabled;
    }

    public String getPurgeExportPath() {
        return purgeExportPath;
    }

    public void setPurgeExportPath(String purgeExportPath) {
        this.purgeExportPath = purgeExportPath;
    }

    public Integer getPurgingSearchPageSize() {
        return purgingSearchPageSize;
    }

    public void setPurgingSearchPageSize(Integer purgingSearchPageSize) {
        this.purgingSearchPageSize = purgingSearchPageSize;
    }

    public Integer getPurgingMaxSecondsPerRun() {
        return purgingMaxSecondsPerRun;
    }

    public void setPurgingMaxSecondsPerRun(Integer purgingMaxSecondsPerRun) {
        this.purgingMaxSecondsPerRun = purgingMaxSecondsPerRun;
    }

    public Integer getPurgingSleepSecondsBetweenReleases() {
        return purgingSleepSecondsBetweenReleases;
    }

    public void setPurgingSleepSecondsBetweenReleases(Integer purgingSleepSecondsBetweenReleases) {
        this.purgingSleepSecondsBetweenReleases = purgingSleepSecondsBetweenReleases;
    }

    public boolean isReleaseCleanupEnabled() {
        return releaseCleanupEnabled;
    }

    public void setReleaseCleanupEnabled(boolean releaseCleanupEnabled) {
        this.releaseCleanupEnabled = releaseCleanupEnabled;
    }

    /**
     * May be null or negative; nothing here checks it.
     */
    public Integer getReleaseAgeToAbort() {
        return releaseAgeToAbort;
    }

    public void setReleaseAgeToAbort(Integer releaseAgeToAbort) {
        this.releaseAgeToAbort = releaseAgeToAbort;
    }

    public String getReleaseCleanupCronSchedule() {
        return releaseCleanupCronSchedule;
    }

    public void setReleaseCleanupCronSchedule(String releaseCleanupCronSchedule) {
        this.releaseCleanupCronSchedule = releaseCleanupCronSchedule;
    }

    public Integer getReleaseCleanupSearchPageSize() {
        return releaseCleanupSearchPageSize;
    }

    public void setReleaseCleanupSearchPageSize(Integer releaseCleanupSearchPageSize) {
        this.releaseCleanupSearchPageSize = releaseCleanupSearchPageSize;
    }

    public Integer getReleaseCleanupMaxSecondsPerRun() {
        return releaseCleanupMaxSecondsPerRun;
    }

    public void setReleaseCleanupMaxSecondsPerRun(Integer releaseCleanupMaxSecondsPerRun) {
        this.releaseCleanupMaxSecondsPerRun = releaseCleanupMaxSecondsPerRun;
    }

    public Integer getReleaseCleanupSleepSecondsBetweenAbort() {
        return releaseCleanupSleepSecondsBetweenAbort;
    }

    public void setReleaseCleanupSleepSecondsBetweenAbort(Integer releaseCleanupSleepSecondsBetweenAbort) {
        this.releaseCleanupSleepSecondsBetweenAbort = releaseCleanupSleepSecondsBetweenAbort;
    }
}
