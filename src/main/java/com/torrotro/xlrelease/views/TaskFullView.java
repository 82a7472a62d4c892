/*
 * Carries every property that a task of any kind can show or have edited, as one mutable bean.
 * Jackson fills it through the no-argument constructor and setters and writes it out through the
 * getters. Common fields come first, then groups of fields that only some kinds of task use, and
 * nothing here checks that a group matches the type. A task group nests more views of this same
 * class in its task list, so one view can describe a whole subtree of tasks.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.PreconditionType;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * The full form of a task of any kind, as shown and as sent back to update it: the common task
 * fields and those of each kind of task (the others stay empty).
 */
public class TaskFullView {
    /**
     * The id is written through DomainIdSerializer and read back through DomainIdDeserializer, so
     * the value a client receives and the value it posts back both pass through these converters
     * rather than through plain string handling.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private String type;
    private String title;
    private String description;
    private TaskStatus status;
    private String owner;
    private String team;
    /**
     * Each date stays null until it is set, and the view neither orders nor compares them, so a
     * due date earlier than the start date is carried as it is.
     */
    private Date scheduledStartDate;
    private Date dueDate;
    private Date startDate;
    private Date endDate;
    /**
     * An Integer rather than an int, so a duration that was never given stays null and can be told
     * apart from zero; the primitive flags from active onwards have no such state and read as
     * false when omitted.
     */
    private Integer plannedDuration;
    private FlagStatus flagStatus;
    private String flagComment;
    /**
     * Starts as an empty list, so a body without tags still yields a usable list; setTags replaces
     * the list itself, so an explicit null undoes this default.
     */
    private List<String> tags = new ArrayList<>();
    /**
     * A LinkedHashSet keeps watchers in the order they were added and drops repeats: adding a, b
     * and then a again leaves two entries, with a before b.
     */
    private Set<String> watchers = new LinkedHashSet<>();
    private boolean active;
    private boolean locked;
    private boolean overdue;
    private boolean dueSoon;
    private boolean waitForScheduledStartDate;
    private boolean delayDuringBlackout;
    private boolean checkAttributes;
    /**
     * The precondition text is kept next to its PreconditionType; the view stores both as given
     * and evaluates neither.
     */
    private String precondition;
    private PreconditionType preconditionType;
    /**
     * The handler text and its enabled flag are independent fields, so a handler can be carried
     * while taskFailureHandlerEnabled is false.
     */
    private String failureHandler;
    private boolean taskFailureHandlerEnabled;
    private TaskRecoverOp taskRecoverOp;
    /**
     * Held beside scheduledStartDate; setting one never changes the other.
     */
    private Date originalScheduledStartDate;
    private String typeDisplayGroup;
    private String typeDisplayName;
    /** Whether the current user may use the task's type. */
    private boolean typeAllowed;
    /** The tasks of a task group. */
    private List<TaskFullView> tasks = new ArrayList<>();
    /**
     * Starts null, unlike the input and output property maps, which start empty.
     */
    private Map<String, String> variableMapping;
    // Container and custom script tasks
    private String statusLine;
    private boolean keepPreviousOutputPropertiesOnRetry;
    /** Input and output properties of container and custom script tasks, by property name. */
    private Map<String, Object> inputProperties = new LinkedHashMap<>();
    /**
     * Like inputProperties, a LinkedHashMap, so entries come out in the order they were put in.
     * Values are plain Object, so properties read from JSON arrive as Jackson's generic maps,
     * lists, strings, numbers and booleans.
     */
    private Map<String, Object> outputProperties = new LinkedHashMap<>();
    private String scriptDefinitionType;
    private String outputVarHelpText;
    private String color;
    private String customIconClass;
    private String customIconLocation;
    private boolean containerTask;
    // Notification tasks
    private Set<String> addresses;
    private String subject;
    private String body;
    private String replyTo;
    private String from;
    private String username;
    private VariableOrPasswordView password;
    /**
     * The recipient sets start null, unlike watchers, so code that fills a notification must check
     * for null before adding to them.
     */
    private Set<String> cc;
    private Set<String> bcc;
    private String mailPriority;
    // Script tasks
    private String script;
    // User input tasks: the release variables asked for
    private List<Variable> variables;
    // Gate tasks
    private List<GateConditionView> conditions;
    // Create-release tasks
    private List<Variable> templateVariables;
    /** When the task was last changed, as read; sent back to tell a stale update. */
    private Date lastModifiedAt;

    /**
     * Lets Jackson create the view before it calls the setters. Until then each field holds its
     * initializer, which for the collections here is either an empty container or null.
     */
    public TaskFullView() {
    }

    /** The user name of the owner. */
    @JsonIgnore
    public String getOwnerUsername() {
        // Returns the same owner field as getOwner. The JsonIgnore keeps this second accessor out
        // of the JSON, so the owner appears once, under owner, and code can still read it by this
        // name.
        return owner;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getPlannedDuration() {
        return plannedDuration;
    }

    public void setPlannedDuration(Integer plannedDuration) {
        this.plannedDuration = plannedDuration;
    }

    public FlagStatus getFlagStatus() {
        return flagStatus;
    }

    public void setFlagStatus(FlagStatus flagStatus) {
        this.flagStatus = flagStatus;
    }

    public String getFlagComment() {
        return flagComment;
    }

    public void setFlagComment(String flagComment) {
        this.flagComment = flagComment;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Stores the given list itself, so later changes to that list show through this view, and null
     * replaces the empty default.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * Returns the live set rather than a copy, so adding to it adds a watcher to this view.
     */
    public Set<String> getWatchers() {
        return watchers;
    }

    public void setWatchers(Set<String> watchers) {
        this.watchers = watchers;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isOverdue() {
        return overdue;
    }

    public void setOverdue(boolean overdue) {
        this.overdue = overdue;
    }

    public boolean isDueSoon() {
        return dueSoon;
    }

    public void setDueSoon(boolean dueSoon) {
        this.dueSoon = dueSoon;
    }

    public boolean isWaitForScheduledStartDate() {
        return waitForScheduledStartDate;
    }

    public void setWaitForScheduledStartDate(boolean waitForScheduledStartDate) {
        this.waitForScheduledStartDate = waitForScheduledStartDate;
    }

    public boolean isDelayDuringBlackout() {
        return delayDuringBlackout;
    }

    public void setDelayDuringBlackout(boolean delayDuringBlackout) {
        this.delayDuringBlackout = delayDuringBlackout;
    }

    public boolean isCheckAttributes() {
        return checkAttributes;
    }

    public void setCheckAttributes(boolean checkAttributes) {
        this.checkAttributes = checkAttributes;
    }

    public String getPrecondition() {
        return precondition;
    }

    public void setPrecondition(String precondition) {
        this.precondition = precondition;
    }

    public PreconditionType getPreconditionType() {
        return preconditionType;
    }

    public void setPreconditionType(PreconditionType preconditionType) {
        this.preconditionType = preconditionType;
    }

    public String getFailureHandler() {
        return failureHandler;
    }

    public void setFailureHandler(String failureHandler) {
        this.failureHandler = failureHandler;
    }

    public boolean isTaskFailureHandlerEnabled() {
        return taskFailureHandlerEnabled;
    }

    public void setTaskFailureHandlerEnabled(boolean taskFailureHandlerEnabled) {
        this.taskFailureHandlerEnabled = taskFailureHandlerEnabled;
    }

    public TaskRecoverOp getTaskRecoverOp() {
        return taskRecoverOp;
    }

    public void setTaskRecoverOp(TaskRecoverOp taskRecoverOp) {
        this.taskRecoverOp = taskRecoverOp;
    }

    public Date getOriginalScheduledStartDate() {
        return originalScheduledStartDate;
    }

    public void setOriginalScheduledStartDate(Date originalScheduledStartDate) {
        this.originalScheduledStartDate = originalScheduledStartDate;
    }

    public String getTypeDisplayGroup() {
        return typeDisplayGroup;
    }

    public void setTypeDisplayGroup(String typeDisplayGroup) {
        this.typeDisplayGroup = typeDisplayGroup;
    }

    public String getTypeDisplayName() {
        return typeDisplayName;
    }

    public void setTypeDisplayName(String typeDisplayName) {
        this.typeDisplayName = typeDisplayName;
    }

    public boolean isTypeAllowed() {
        return typeAllowed;
    }

    public void setTypeAllowed(boolean typeAllowed) {
        this.typeAllowed = typeAllowed;
    }

    /**
     * Returns the live list of child views. Each child holds its own tasks list, so walking a
     * group down to its last level needs recursion over getTasks.
     */
    public List<TaskFullView> getTasks() {
        return tasks;
    }

    /**
     * Replaces the child list as a whole, dropping the empty default; null is accepted.
     */
    public void setTasks(List<TaskFullView> tasks) {
        this.tasks = tasks;
    }

    public Map<String, String> getVariableMapping() {
        return variableMapping;
    }

    public void setVariableMapping(Map<String, String> variableMapping) {
        this.variableMapping = variableMapping;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public boolean isKeepPreviousOutputPropertiesOnRetry() {
        return keepPreviousOutputPropertiesOnRetry;
    }

    public void setKeepPreviousOutputPropertiesOnRetry(boolean keepPreviousOutputPropertiesOnRetry) {
        this.keepPreviousOutputPropertiesOnRetry = keepPreviousOutputPropertiesOnRetry;
    }

    /**
     * Returns the live map, so changes made through it change what this view serializes.
     */
    public Map<String, Object> getInputProperties() {
        return inputProperties;
    }

    /**
     * Replaces the map itself, so a map without ordering passed here loses the insertion order
     * that the default kept.
     */
    public void setInputProperties(Map<String, Object> inputProperties) {
        this.inputProperties = inputProperties;
    }

    public Map<String, Object> getOutputProperties() {
        return outputProperties;
    }

    public void setOutputProperties(Map<String, Object> outputProperties) {
        this.outputProperties = outputProperties;
    }

    public String getScriptDefinitionType() {
        return scriptDefinitionType;
    }

    public void setScriptDefinitionType(String scriptDefinitionType) {
        this.scriptDefinitionType = scriptDefinitionType;
    }

    public String getOutputVarHelpText() {
        return outputVarHelpText;
    }

    public void setOutputVarHelpText(String outputVarHelpText) {
        this.outputVarHelpText = outputVarHelpText;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCustomIconClass() {
        return customIconClass;
    }

    public void setCustomIconClass(String customIconClass) {
        this.customIconClass = customIconClass;
    }

    public String getCustomIconLocation() {
        return customIconLocation;
    }

    public void setCustomIconLocation(String customIconLocation) {
        this.customIconLocation = customIconLocation;
    }

    public boolean isContainerTask() {
        return containerTask;
    }

    public void setContainerTask(boolean containerTask) {
        this.containerTask = containerTask;
    }

    public Set<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(Set<String> addresses) {
        this.addresses = addresses;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public VariableOrPasswordView getPassword() {
        return password;
    }

    public void setPassword(VariableOrPasswordView password) {
        this.password = password;
    }

    public Set<String> getCc() {
        return cc;
    }

    public void setCc(Set<String> cc) {
        this.cc = cc;
    }

    public Set<String> getBcc() {
        return bcc;
    }

    public void setBcc(Set<String> bcc) {
        this.bcc = bcc;
    }

    public String getMailPriority() {
        return mailPriority;
    }

    public void setMailPriority(String mailPriority) {
        this.mailPriority = mailPriority;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    /**
     * Holds domain Variable objects directly rather than views of them; the list is null until it
     * is set.
     */
    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    /**
     * Null for any task that is not given conditions; no empty default applies here, unlike tags.
     */
    public List<GateConditionView> getConditions() {
        return conditions;
    }

    public void setConditions(List<GateConditionView> conditions) {
        this.conditions = conditions;
    }

    /**
     * Stored and returned unchanged; this view compares it with nothing.
     */
    public Date getLastModifiedAt() {
        return lastModifiedAt;
    }

    public void setLastModifiedAt(Date lastModifiedAt) {
        this.lastModifiedAt = lastModifiedAt;
    }

    /**
     * Has the same element type as variables but is a separate list; setting one leaves the other
     * untouched.
     */
    public List<Variable> getTemplateVariables() {
        return templateVariables;
    }

    public void setTemplateVariables(List<Variable> templateVariables) {
        this.templateVariables = templateVariables;
    }
}
