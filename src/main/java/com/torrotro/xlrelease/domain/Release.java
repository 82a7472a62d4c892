package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * A release, or a template of releases: phases of tasks, variables, teams.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.APPLICATIONS, description = "A release or a template: phases of tasks, variables and teams.")
public class Release extends PlanItem implements CiWithInternalMetadata {
    @Property(defaultValue = "PLANNED")
    private ReleaseStatus status = ReleaseStatus.PLANNED;
    @Property(defaultValue = "RELEASE")
    private ReleaseKind kind = ReleaseKind.RELEASE;
    @Property(asContainment = true)
    private List<Phase> phases = new ArrayList<>();
    @Property(asContainment = true)
    private List<Team> teams = new ArrayList<>();
    @Property(asContainment = true)
    private List<Variable> variables = new ArrayList<>();
    /** All files attached to the release or to its tasks; tasks refer to these. */
    @Property(asContainment = true)
    private List<Attachment> attachments = new ArrayList<>();

    /** The worst flag of the release and its tasks, kept by updateRealFlagStatus. */
    @Property(hidden = true)
    private FlagStatus realFlagStatus = FlagStatus.OK;
    @Property(hidden = true)
    private String abortComment;

    @Property
    private boolean autoStart;
    @Property
    private boolean abortOnFailure;
    @Property(defaultValue = "true")
    private boolean archiveRelease = true;
    /** Hours after the end of the release before it is archived; null for the server's default. */
    @Property
    private Integer customArchiveAgeHours;
    @Property
    private boolean allowPasswordsInAllFields;
    @Property
    private boolean disableNotifications;

    @Property
    private String scriptUsername;
    @Property(password = true)
    private String scriptUserPassword;

    @Property(hidden = true)
    private String calendarLinkToken;
    @Property
    private boolean calendarPublished;

    @Property(hidden = true)
    private String originTemplateId;
    /** The task that created this release, when a task did. */
    @Property(hidden = true)
    private String startedFromTaskId;
    /** The first release of the chain of releases created from tasks that led to this one. */
    @Property(hidden = true)
    private String rootReleaseId;
    @Property(hidden = true)
    private boolean createdFromTrigger;
    @Property(hidden = true)
    private String tenantId;
    @Property(hidden = true)
    private boolean tutorial;

    // What a template gives the releases created from it.
    @Property(defaultValue = "100")
    private int maxConcurrentReleases = 100;
    @Property(defaultValue = "true")
    private boolean allowConcurrentReleasesFromTrigger = true;
    @Property
    private String defaultTargetFolderId;
    @Property(defaultValue = "true")
    private boolean allowTargetFolderOverride = true;
    @Property
    private boolean allowRestartInExecutionView;
    @Property
    private String author;
    @Property
    private Set<String> categories = new LinkedHashSet<>();

    // Not properties: given when the release is read, never stored with it.
    /** Decorator results, by decorator name. */
    private final Map<String, Object> $metadata = new HashMap<>();
    /** The database uid of the release; a release is one row, so it is also its release uid. */
    private Integer ciUid;
    private boolean archived;
    private TemplateLogo logo;
    private GlobalVariables globalVariables;
    private FolderVariables folderVariables;
    private List<ReleaseExtension> extensions = new ArrayList<>();

    @Override
    public Map<String, Object> get$metadata() {
        return $metadata;
    }

    // Status

    public ReleaseStatus getStatus() {
        return status;
    }

    public void setStatus(ReleaseStatus status) {
        this.status = status;
    }

    public boolean isTemplate() {
        return status == ReleaseStatus.TEMPLATE;
    }

    public ReleaseKind getKind() {
        return kind;
    }

    public void setKind(ReleaseKind kind) {
        this.kind = kind;
    }

    public boolean isWorkflow() {
        return kind == ReleaseKind.WORKFLOW;
    }

    public boolean hasBeenStarted() {
        return status != null && status.hasBeenStarted();
    }

    /** In progress, failing or failed. */
    @Override
    public boolean isActive() {
        return status != null && status.isOneOf(ReleaseStatus.IN_PROGRESS, ReleaseStatus.FAILING, ReleaseStatus.FAILED);
    }

    /** In a final state: completed or aborted. */
    public boolean isDefunct() {
        return status != null && status.isFinal();
    }

    @Override
    public boolean isUpdatable() {
        return !isDefunct();
    }

    public String getAbortComment() {
        return abortComment;
    }

    public void setAbortComment(String abortComment) {
        this.abortComment = abortComment;
    }

    // Phases

    public List<Phase> getPhases() {
        return phases;
    }

    /** The phases, as the children of the release in the plan. */
    public List<PlanItem> getChildren() {
        return new ArrayList<>(phases);
    }

    /** The phase with the id, or null. */
    public Phase getPhase(String phaseId) {
        return phases.stream().filter(phase -> phaseId != null && phaseId.equals(phase.getId())).findFirst().orElse(null);
    }

    public Phase getPhase(int index) {
        return phases.get(index);
    }

    public List<Phase> getPhasesByTitle(String title) {
        return new ArrayList<>(phases.stream().filter(phase -> title != null && title.equals(phase.getTitle())).toList());
    }

    /** The phases whose title contains the text, ignoring case; all phases for a null text. */
    public List<Phase> getPhasesContainingInTitle(String text) {
        if (text == null) {
            return new ArrayList<>(phases);
        }
        String lowerCaseText = text.toLowerCase(Locale.ROOT);
        return new ArrayList<>(phases.stream()
                .filter(phase -> phase.getTitle() != null && phase.getTitle().toLowerCase(Locale.ROOT).contains(lowerCaseText))
                .toList());
    }

    /** The first phase that is active, or null. */
    public Phase getCurrentPhase() {
        return phases.stream().filter(Phase::isActive).findFirst().orElse(null);
    }

    public boolean hasCurrentPhase() {
        return getCurrentPhase() != null;
    }

    public void addPhase(Phase phase, int position) {
        phases.add(position, phase);
        phase.setRelease(this);
    }

    /** Inserts the phase right after the phase with the id. */
    public void addBelow(String phaseId, Phase phase) {
        Phase above = getPhase(phaseId);
        checkArgument(above != null, "Phase '%s' is not in release '%s'", phaseId, getTitle());
        addPhase(phase, phases.indexOf(above) + 1);
    }

    public void deletePhase(Phase phase) {
        phases.removeIf(candidate -> candidate == phase || candidate.equals(phase));
    }

    /**
     * Moves the phase at one index to another and returns it. Only a planned phase moves, and only
     * to the place of a planned phase, so started phases stay ahead of planned ones.
     */
    public Phase movePhase(Integer originIndex, Integer targetIndex) {
        checkArgument(originIndex != null && originIndex >= 0 && originIndex < phases.size()
                && targetIndex != null && targetIndex >= 0 && targetIndex < phases.size(), "Phase index out of bounds");
        Phase phase = phases.get(originIndex);
        checkArgument(phase.isPlanned(), "Only planned phases can be moved. Phase '%s' is %s.", phase.getTitle(), phase.getStatus());
        Phase phaseAtTarget = phases.get(targetIndex);
        checkArgument(phaseAtTarget.isPlanned(), "Can't move a phase to the place of phase '%s', which is %s.", phaseAtTarget.getTitle(), phaseAtTarget.getStatus());
        phases.remove((int) originIndex);
        phases.add(targetIndex, phase);
        return phase;
    }

    // Tasks

    /** The tasks of all phases, each followed by the tasks nested in it. */
    @Override
    public List<Task> getAllTasks() {
        List<Task> allTasks = new ArrayList<>();
        if (phases != null) {
            for (Phase phase : phases) {
                if (phase != null) {
                    allTasks.addAll(phase.getAllTasks());
                }
            }
        }
        return allTasks;
    }

    public List<Task> getActiveTasks() {
        return new ArrayList<>(getAllTasks().stream().filter(Task::isActive).toList());
    }

    /** The task with the id, at any depth, or null. */
    public Task getTask(String taskId) {
        return getAllTasks().stream().filter(task -> taskId != null && taskId.equals(task.getId())).findFirst().orElse(null);
    }

    /** The tasks, at any depth, with the title, in the phases with the title (in all phases for a null or empty one). */
    public List<Task> getTasksByTitle(String phaseTitle, String taskTitle) {
        List<Task> found = new ArrayList<>();
        for (Phase phase : phases) {
            if (phaseTitle == null || phaseTitle.isEmpty() || phaseTitle.equals(phase.getTitle())) {
                phase.getAllTasks().stream().filter(task -> taskTitle != null && taskTitle.equals(task.getTitle())).forEach(found::add);
            }
        }
        return found;
    }

    /** Takes the task out of the phase or group that holds it. */
    public void deleteTask(Task task) {
        Task own = getAllTasks().stream()
                .filter(candidate -> candidate == task || (task.getId() != null && task.getId().equals(candidate.getId())))
                .findFirst()
                .orElse(null);
        checkArgument(own != null, "Task '%s' is not in release '%s'", task.getId(), getTitle());
        own.getContainer().getTasks().remove(own);
    }

    /** Empties the comments of every task. */
    public void clearComments() {
        getAllTasks().forEach(task -> task.getComments().clear());
    }

    /** Forgets who changed each task last and when, keeping who created it. */
    public void clearTaskModificationAttributes() {
        for (Task task : getAllTasks()) {
            CiAttributes attributes = task.get$ciAttributes();
            if (attributes != null) {
                task.set$ciAttributes(new CiAttributes(attributes.getCreatedBy(), attributes.getCreatedAt(), null, null,
                        attributes.getScmTraceabilityDataId()));
            }
        }
    }

    /** The worst flag of the release and of its tasks. */
    public FlagStatus getRealFlagStatus() {
        return realFlagStatus;
    }

    /** Sets the real flag to the worst flag of the release and of its tasks (AT_RISK worse than ATTENTION_NEEDED worse than OK). */
    public void updateRealFlagStatus() {
        FlagStatus worst = flagStatus != null ? flagStatus : FlagStatus.OK;
        for (Task task : getAllTasks()) {
            FlagStatus taskFlag = task.getFlagStatus();
            if (taskFlag != null && taskFlag.ordinal() > worst.ordinal()) {
                worst = taskFlag;
            }
        }
        realFlagStatus = worst;
    }

    // Dates

    /** Whether the scheduled start date is before the due date, when both are set. */
    public boolean hasValidStartDates() {
        return scheduledStartDate == null || dueDate == null || scheduledStartDate.before(dueDate);
    }

    /** A release needs a scheduled start date before its due date. */
    public void checkDatesValidityForRelease() {
        checkDates(scheduledStartDate, dueDate, true);
    }

    /** A template may have no dates; when it has both, the start comes before the due date. */
    public void checkDatesValidityForTemplate() {
        checkDates(scheduledStartDate, dueDate, false);
    }

    /** Sets the three scheduling fields after checking them; a null start date keeps the current one. */
    public void updateDatesForRelease(Date newScheduledStartDate, Date newDueDate, Integer newPlannedDuration) {
        Date start = newScheduledStartDate != null ? newScheduledStartDate : scheduledStartDate;
        checkDates(start, newDueDate, true);
        updateDates(start, newDueDate, newPlannedDuration);
    }

    public void updateDatesForTemplate(Date newScheduledStartDate, Date newDueDate, Integer newPlannedDuration) {
        checkDates(newScheduledStartDate, newDueDate, false);
        updateDates(newScheduledStartDate, newDueDate, newPlannedDuration);
    }

    private static void checkDates(Date start, Date due, boolean startRequired) {
        checkArgument(!startRequired || start != null, "The scheduled start date of a release is required");
        checkArgument(start == null || due == null || start.before(due), "Scheduled start date must be before due date");
    }

    /** Shifts the scheduled start and due dates of every phase and task by the seconds (back for a negative number). */
    public void moveChildren(int seconds) {
        long offset = seconds * 1000L;
        phases.forEach(phase -> shiftDates(phase, offset));
        getAllTasks().forEach(task -> shiftDates(task, offset));
    }

    private static void shiftDates(PlanItem item, long offset) {
        if (item.getScheduledStartDate() != null) {
            item.setScheduledStartDate(new Date(item.getScheduledStartDate().getTime() + offset));
        }
        if (item.getDueDate() != null) {
            item.setDueDate(new Date(item.getDueDate().getTime() + offset));
        }
    }

    // Teams

    public List<Team> getTeams() {
        return teams;
    }

    public void setTeams(List<Team> teams) {
        this.teams = teams == null ? new ArrayList<>() : new ArrayList<>(teams);
    }

    public void addTeam(Team team) {
        teams.add(team);
    }

    /** Puts the team in the place of the team with its id. */
    public void updateTeam(Team team) {
        int index = indexOfTeam(team.getId());
        checkArgument(index >= 0, "Team '%s' is not in release '%s'", team.getId(), getTitle());
        teams.set(index, team);
    }

    public void deleteTeam(String teamId) {
        teams.removeIf(team -> teamId != null && teamId.equals(team.getId()));
    }

    public Team getTeamWithId(String teamId) {
        int index = indexOfTeam(teamId);
        checkArgument(index >= 0, "Team '%s' is not in release '%s'", teamId, getTitle());
        return teams.get(index);
    }

    private int indexOfTeam(String teamId) {
        for (int i = 0; i < teams.size(); i++) {
            if (teamId != null && teamId.equals(teams.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    /** The "Release Admin" team, or null. */
    public Team getAdminTeam() {
        return teams.stream().filter(team -> Team.RELEASE_ADMIN_TEAM.equals(team.getTeamName())).findFirst().orElse(null);
    }

    // Variables

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables == null ? new ArrayList<>() : new ArrayList<>(variables);
    }

    /** The variables by key (without the ${} syntax), in their order. */
    public Map<String, Variable> getVariablesByKeys() {
        Map<String, Variable> byKeys = new LinkedHashMap<>();
        variables.forEach(variable -> byKeys.put(variable.getKey(), variable));
        return byKeys;
    }

    public Optional<Variable> getVariableById(String variableId) {
        return variables.stream().filter(variable -> variableId != null && variableId.equals(variable.getId())).findFirst();
    }

    /** Throws unless the variable has a key that no variable of the release has yet. */
    public void checkVariableCanBeAdded(Variable variable) {
        checkArgument(variable.getKey() != null && !variable.getKey().isBlank(), "A variable needs a key");
        checkArgument(!getVariablesByKeys().containsKey(variable.getKey()), "A variable with key '%s' already exists in release '%s'",
                variable.getKey(), getTitle());
    }

    /** The values of the variables that are no passwords, as text, by ${key}; variables without a value are left out. */
    public Map<String, String> getAllStringVariableValues() {
        return variableValuesAsStrings(false);
    }

    /** The values of the password variables as stored, by ${key}; variables without a value are left out. */
    public Map<String, String> getPasswordVariableValues() {
        return variableValuesAsStrings(true);
    }

    private Map<String, String> variableValuesAsStrings(boolean passwords) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Variable variable : variables) {
            if (variable.isPassword() == passwords) {
                String value = variable.getValueAsString();
                if (value != null) {
                    values.put("${" + variable.getKey() + "}", value);
                }
            }
        }
        return values;
    }

    /** Gives the values to the variables of the keys (with or without ${}); keys of no variable are ignored. */
    public void setVariableValues(Map<String, Object> values) {
        setValues(values, false);
    }

    /** As setVariableValues, for password variables only. */
    public void setPasswordVariableValues(Map<String, Object> values) {
        setValues(values, true);
    }

    private void setValues(Map<String, Object> values, boolean passwordsOnly) {
        if (values == null) {
            return;
        }
        Map<String, Variable> byKeys = getVariablesByKeys();
        values.forEach((key, value) -> {
            Variable variable = byKeys.get(VariableHelper.withoutVariableSyntax(key));
            if (variable != null && (!passwordsOnly || variable.isPassword())) {
                variable.setUntypedValue(value);
            }
        });
    }

    /**
     * Adds a string variable for every ${key} met in the fields of the release, its phases and its
     * tasks that is neither a variable of the release nor a global or folder variable known to it.
     * The new variables get the ids release id + "/Variable" + a number not used yet.
     */
    public void scanAndAddNewVariables() {
        Set<String> definedKeys = new HashSet<>(getVariablesByKeys().keySet());
        if (globalVariables != null) {
            definedKeys.addAll(globalVariables.getVariablesByKeys().keySet());
        }
        if (folderVariables != null) {
            definedKeys.addAll(folderVariables.getVariablesByKeys().keySet());
        }
        int number = nextVariableNumber();
        for (String key : collectReferencedVariableKeys()) {
            if (definedKeys.add(key)) {
                String variableId = id == null ? null : id + "/Variable" + number++;
                StringVariable variable = Type.valueOf(StringVariable.class).getDescriptor().newInstance(variableId);
                variable.setKey(key);
                variables.add(variable);
            }
        }
    }

    private int nextVariableNumber() {
        int highest = 0;
        if (id != null) {
            Pattern variableId = Pattern.compile(Pattern.quote(id + "/Variable") + "(\\d+)");
            for (Variable variable : variables) {
                Matcher matcher = variable.getId() == null ? null : variableId.matcher(variable.getId());
                if (matcher != null && matcher.matches()) {
                    highest = Math.max(highest, Integer.parseInt(matcher.group(1)));
                }
            }
        }
        return highest + 1;
    }

    /** Whether a field of the release, of a phase or of a task refers to the variable. */
    public boolean isVariableUsed(Variable variable) {
        return collectReferencedVariableKeys().contains(variable.getKey());
    }

    /** The keys of the variables that the fields of the release, its phases and its tasks refer to, in the order met. */
    private Set<String> collectReferencedVariableKeys() {
        Set<String> keys = new LinkedHashSet<>();
        collectVariableKeys(this, keys);
        for (Phase phase : phases) {
            collectVariableKeys(phase, keys);
            phase.getTasks().forEach(task -> keys.addAll(task.getReferencedVariableKeys()));
        }
        return keys;
    }

    /** Adds the keys referred to in the stored text properties of the CI and of its nested CIs; contained CIs are left to their own scan. */
    private static void collectVariableKeys(ConfigurationItem ci, Set<String> keys) {
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = property.isTransient() ? null : property.get(ci);
            if (value == null) {
                continue;
            }
            switch (property.getKind()) {
                case STRING -> addKeys(value, keys);
                case LIST_OF_STRING, SET_OF_STRING -> ((Collection<?>) value).forEach(text -> addKeys(text, keys));
                case MAP_STRING_STRING -> ((Map<?, ?>) value).values().forEach(text -> addKeys(text, keys));
                case CI -> {
                    if (property.isNested()) {
                        collectVariableKeys((ConfigurationItem) value, keys);
                    }
                }
                case LIST_OF_CI, SET_OF_CI -> {
                    if (property.isNested()) {
                        ((Collection<?>) value).forEach(element -> collectVariableKeys((ConfigurationItem) element, keys));
                    }
                }
                default -> {
                }
            }
        }
    }

    private static void addKeys(Object text, Set<String> keys) {
        if (text instanceof String string) {
            keys.addAll(VariableHelper.collectVariables(string));
        }
    }

    /** The global variables, when the release was read with them. */
    public GlobalVariables getGlobalVariables() {
        return globalVariables;
    }

    public void setGlobalVariables(GlobalVariables globalVariables) {
        this.globalVariables = globalVariables;
    }

    /** The variables of the release's folder and its ancestors, when the release was read with them. */
    public FolderVariables getFolderVariables() {
        return folderVariables;
    }

    public void setFolderVariables(FolderVariables folderVariables) {
        this.folderVariables = folderVariables;
    }

    // Attachments

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments == null ? new ArrayList<>() : new ArrayList<>(attachments);
    }

    /** The attachments of the release itself: those that no task refers to. */
    public List<Attachment> getReleaseAttachments() {
        Set<String> taskAttachmentIds = new HashSet<>();
        getAllTasks().forEach(task -> task.getAttachments().forEach(attachment -> taskAttachmentIds.add(attachment.getId())));
        return new ArrayList<>(attachments.stream().filter(attachment -> !taskAttachmentIds.contains(attachment.getId())).toList());
    }

    public Set<Task> getTasksUsingAttachment(String attachmentId) {
        Set<Task> tasks = new LinkedHashSet<>();
        for (Task task : getAllTasks()) {
            if (task.getAttachments().stream().anyMatch(attachment -> attachmentId != null && attachmentId.equals(attachment.getId()))) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /** The logo of the template, when the release was read with it. */
    public TemplateLogo getLogo() {
        return logo;
    }

    public void setLogo(TemplateLogo logo) {
        this.logo = logo;
    }

    public List<ReleaseExtension> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<ReleaseExtension> extensions) {
        this.extensions = extensions == null ? new ArrayList<>() : new ArrayList<>(extensions);
    }

    // Where the release is

    /** The id of the folder that holds the release: its id without the last segment. */
    public String findFolderId() {
        if (id == null) {
            return null;
        }
        int lastSlash = id.lastIndexOf('/');
        return lastSlash < 0 ? Folder.ROOT_FOLDER_ID : id.substring(0, lastSlash);
    }

    public Integer getCiUid() {
        return ciUid;
    }

    public Integer getReleaseUid() {
        return ciUid;
    }

    public void setCiUid(Integer ciUid) {
        this.ciUid = ciUid;
    }

    /** Whether the release was read from the archive. */
    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public boolean isTutorial() {
        return tutorial;
    }

    // Settings

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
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

    public Integer getCustomArchiveAgeHours() {
        return customArchiveAgeHours;
    }

    public void setCustomArchiveAgeHours(Integer customArchiveAgeHours) {
        this.customArchiveAgeHours = customArchiveAgeHours;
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

    public String getScriptUsername() {
        return scriptUsername;
    }

    public void setScriptUsername(String scriptUsername) {
        this.scriptUsername = scriptUsername;
    }

    public boolean hasScriptUsername() {
        return scriptUsername != null && !scriptUsername.isBlank();
    }

    public String getScriptUserPassword() {
        return scriptUserPassword;
    }

    public void setScriptUserPassword(String scriptUserPassword) {
        this.scriptUserPassword = scriptUserPassword;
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

    public String getOriginTemplateId() {
        return originTemplateId;
    }

    public void setOriginTemplateId(String originTemplateId) {
        this.originTemplateId = originTemplateId;
    }

    public String getStartedFromTaskId() {
        return startedFromTaskId;
    }

    public void setStartedFromTaskId(String startedFromTaskId) {
        this.startedFromTaskId = startedFromTaskId;
    }

    public String getRootReleaseId() {
        return rootReleaseId;
    }

    public void setRootReleaseId(String rootReleaseId) {
        this.rootReleaseId = rootReleaseId;
    }

    public boolean isCreatedFromTrigger() {
        return createdFromTrigger;
    }

    public void setCreatedFromTrigger(boolean createdFromTrigger) {
        this.createdFromTrigger = createdFromTrigger;
    }

    public int getMaxConcurrentReleases() {
        return maxConcurrentReleases;
    }

    public void setMaxConcurrentReleases(int maxConcurrentReleases) {
        this.maxConcurrentReleases = maxConcurrentReleases;
    }

    public boolean isAllowConcurrentReleasesFromTrigger() {
        return allowConcurrentReleasesFromTrigger;
    }

    public void setAllowConcurrentReleasesFromTrigger(boolean allowConcurrentReleasesFromTrigger) {
        this.allowConcurrentReleasesFromTrigger = allowConcurrentReleasesFromTrigger;
    }

    public String getDefaultTargetFolderId() {
        return defaultTargetFolderId;
    }

    public void setDefaultTargetFolderId(String defaultTargetFolderId) {
        this.defaultTargetFolderId = defaultTargetFolderId;
    }

    public boolean getAllowTargetFolderOverride() {
        return allowTargetFolderOverride;
    }

    public void setAllowTargetFolderOverride(boolean allowTargetFolderOverride) {
        this.allowTargetFolderOverride = allowTargetFolderOverride;
    }

    public boolean getAllowRestartInExecutionView() {
        return allowRestartInExecutionView;
    }

    public void setAllowRestartInExecutionView(boolean allowRestartInExecutionView) {
        this.allowRestartInExecutionView = allowRestartInExecutionView;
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
        this.categories = categories == null ? new LinkedHashSet<>() : new LinkedHashSet<>(categories);
    }
}
