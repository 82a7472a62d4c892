/*
 * Carries the full state of one release or template for the release page. It extends
 * ReleaseBaseView with PhaseFullView as its phase type, so the phase list holds each phase with
 * its full task views. On top of the shared fields it adds run settings, links to where the
 * release came from, the current task or tasks, attachments, a logo, target folder options and
 * sub-release summaries. It is a mutable bean with one getter and setter per field, and Jackson
 * routes the three extra id fields through the domain id serializer and deserializer. Nothing here
 * keeps the fields consistent with one another.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * A release or template with everything the release page shows: its settings, phases, tasks,
 * attachments and sub-releases.
 */
public class ReleaseFullView extends ReleaseBaseView<PhaseFullView> {
    /**
     * The boolean settings from here on default to false, so a body that leaves one out turns it
     * off when Jackson binds the view.
     */
    private boolean tutorial;
    private String calendarLinkToken;
    private boolean calendarPublished;
    private boolean abortOnFailure;
    private boolean archiveRelease;
    private boolean allowPasswordsInAllFields;
    private boolean disableNotifications;
    private boolean allowConcurrentReleasesFromTrigger;
    /**
     * The script user is a UserView, while author further down is a plain String.
     */
    private UserView scriptUsername;
    private String scriptUserPassword;
    /**
     * startedFromTaskId, originTemplateId and defaultTargetFolderId each go through
     * DomainIdSerializer and DomainIdDeserializer in both directions, as the inherited id does.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String startedFromTaskId;
    /**
     * Title and status of the release that owns the starting task are plain values kept beside the
     * task id; setting one does not update the others.
     */
    private String startedFromTaskReleaseTitle;
    private ReleaseStatus startedFromTaskReleaseStatus;
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String originTemplateId;
    /**
     * The origin title is a separate string from originTemplateId, so the two can disagree if only
     * one is set.
     */
    private String originTemplateTitle;
    /**
     * A string-to-string map stored by reference; no key or value format is enforced here.
     */
    private Map<String, String> variableMapping;
    private boolean autoStart;
    private String abortComment;
    @JsonProperty
    private Integer $scmTraceabilityDataId;
    /**
     * currentTask holds one task view and currentSimpleTasks a list of them; both use
     * TaskFullView, the same type PhaseFullView keeps in its tasks.
     */
    private TaskFullView currentTask;
    private List<TaskFullView> currentSimpleTasks;
    /**
     * attachments, categories, subReleases and the other collections here have no default, so they
     * stay null until set, unlike ReleaseForm's lists.
     */
    private List<AttachmentView> attachments;
    private TemplateLogoView logo;
    /**
     * Integer, so null, meaning no custom value, stays distinct from 0 hours.
     */
    private Integer customArchiveAgeHours;
    private String author;
    /**
     * A Set, so repeated categories in a body collapse into one entry when Jackson reads it.
     */
    private Set<String> categories;
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String defaultTargetFolderId;
    private boolean allowTargetFolderOverride;
    private boolean allowRestartInExecutionView;
    /**
     * Each entry is a ReleaseBasicView, which fixes its id, title, status and dates at
     * construction.
     */
    private List<ReleaseBasicView> subReleases;

    public boolean isTutorial() {
        return tutorial;
    }

    public void setTutorial(boolean tutorial) {
        this.tutorial = tutorial;
    }

    public String getCalendarLinkToken() {
        return calendarLinkToken;
    }

    public void setCalendarLinkToken(String calendarLinkToken) {
        this.calendarLinkToken = calendarLinkToken;
    }

    public boolean isCalendarPublished() {
        return calendarPublished;
    }

    public void setCalendarPublished(boolean calendarPublished) {
        this.calendarPublished = calendarPublished;
    }

    public boolean isAbortOnFailure() {
        return abortOnFailure;
    }

    public void setAbortOnFailure(boolean abortOnFailure) {
        this.abortOnFailure = abortOnFailure;
    }

    public boolean isArchiveRelease() {
        return archiveRelease;
    }

    public void setArchiveRelease(boolean archiveRelease) {
        this.archiveRelease = archiveRelease;
    }

    public boolean isAllowPasswordsInAllFields() {
        return allowPasswordsInAllFields;
    }

    public void setAllowPasswordsInAllFields(boolean allowPasswordsInAllFields) {
        this.allowPasswordsInAllFields = allowPasswordsInAllFields;
    }

    public boolean isDisableNotifications() {
        return disableNotifications;
    }

    public void setDisableNotifications(boolean disableNotifications) {
        this.disableNotifications = disableNotifications;
    }

    public boolean isAllowConcurrentReleasesFromTrigger() {
        return allowConcurrentReleasesFromTrigger;
    }

    public void setAllowConcurrentReleasesFromTrigger(boolean allowConcurrentReleasesFromTrigger) {
        this.allowConcurrentReleasesFromTrigger = allowConcurrentReleasesFromTrigger;
    }

    public UserView getScriptUsername() {
        return scriptUsername;
    }

    public void setScriptUsername(UserView scriptUsername) {
        this.scriptUsername = scriptUsername;
    }

    public String getScriptUserPassword() {
        return scriptUserPassword;
    }

    public void setScriptUserPassword(String scriptUserPassword) {
        this.scriptUserPassword = scriptUserPassword;
    }

    public String getStartedFromTaskId() {
        return startedFromTaskId;
    }

    public void setStartedFromTaskId(String startedFromTaskId) {
        this.startedFromTaskId = startedFromTaskId;
    }

    public String getStartedFromTaskReleaseTitle() {
        return startedFromTaskReleaseTitle;
    }

    public void setStartedFromTaskReleaseTitle(String startedFromTaskReleaseTitle) {
        this.startedFromTaskReleaseTitle = startedFromTaskReleaseTitle;
    }

    public ReleaseStatus getStartedFromTaskReleaseStatus() {
        return startedFromTaskReleaseStatus;
    }

    public void setStartedFromTaskReleaseStatus(ReleaseStatus startedFromTaskReleaseStatus) {
        this.startedFromTaskReleaseStatus = startedFromTaskReleaseStatus;
    }

    public String getOriginTemplateId() {
        return originTemplateId;
    }

    public void setOriginTemplateId(String originTemplateId) {
        this.originTemplateId = originTemplateId;
    }

    public String getOriginTemplateTitle() {
        return originTemplateTitle;
    }

    public void setOriginTemplateTitle(String originTemplateTitle) {
        this.originTemplateTitle = originTemplateTitle;
    }

    public Map<String, String> getVariableMapping() {
        return variableMapping;
    }

    public void setVariableMapping(Map<String, String> variableMapping) {
        this.variableMapping = variableMapping;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getAbortComment() {
        return abortComment;
    }

    public void setAbortComment(String abortComment) {
        this.abortComment = abortComment;
    }

    /**
     * Accessor names keep the leading $ so they pair with the field of the same name.
     */
    public Integer get$scmTraceabilityDataId() {
        return $scmTraceabilityDataId;
    }

    public void set$scmTraceabilityDataId(Integer $scmTraceabilityDataId) {
        this.$scmTraceabilityDataId = $scmTraceabilityDataId;
    }

    public TaskFullView getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(TaskFullView currentTask) {
        this.currentTask = currentTask;
    }

    public List<TaskFullView> getCurrentSimpleTasks() {
        return currentSimpleTasks;
    }

    public void setCurrentSimpleTasks(List<TaskFullView> currentSimpleTasks) {
        this.currentSimpleTasks = currentSimpleTasks;
    }

    public List<AttachmentView> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentView> attachments) {
        this.attachments = attachments;
    }

    public TemplateLogoView getLogo() {
        return logo;
    }

    public void setLogo(TemplateLogoView logo) {
        this.logo = logo;
    }

    public Integer getCustomArchiveAgeHours() {
        return customArchiveAgeHours;
    }

    public void setCustomArchiveAgeHours(Integer customArchiveAgeHours) {
        this.customArchiveAgeHours = customArchiveAgeHours;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Set<String> getCategories() {
        return categories;
    }

    public void setCategories(Set<String> categories) {
        this.categories = categories;
    }

    public String getDefaultTargetFolderId() {
        return defaultTargetFolderId;
    }

    public void setDefaultTargetFolderId(String defaultTargetFolderId) {
        this.defaultTargetFolderId = defaultTargetFolderId;
    }

    public boolean isAllowTargetFolderOverride() {
        return allowTargetFolderOverride;
    }

    public void setAllowTargetFolderOverride(boolean allowTargetFolderOverride) {
        this.allowTargetFolderOverride = allowTargetFolderOverride;
    }

    public boolean isAllowRestartInExecutionView() {
        return allowRestartInExecutionView;
    }

    public void setAllowRestartInExecutionView(boolean allowRestartInExecutionView) {
        this.allowRestartInExecutionView = allowRestartInExecutionView;
    }

    public List<ReleaseBasicView> getSubReleases() {
        return subReleases;
    }

    public void setSubReleases(List<ReleaseBasicView> subReleases) {
        this.subReleases = subReleases;
    }
}
