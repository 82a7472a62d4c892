/*
 * Spring component that builds full release views and passes overview conversions to a
 * ReleaseOverviewConverter it creates with the same user and extension converters. toFullView
 * first fills release-level fields, resolving the titles of the origin template and of the release
 * that started this one, plus that release's status. It then adds detail by depth: variables,
 * extensions and the current task at depth 2, and phases, attachments, logo, template settings and
 * subreleases at depth 3 or more. The current task is also flattened into a list of active
 * non-group tasks. One flattening routine works on domain tasks and builds prefixed titles; the
 * other works on task views already built inside phase views.
 */
package com.torrotro.xlrelease.views.converters;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.query.ReleaseBasicDataExt;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.ReleaseTitleResolver;
import com.torrotro.xlrelease.views.AttachmentView;
import com.torrotro.xlrelease.views.Flag;
import com.torrotro.xlrelease.views.PhaseFullView;
import com.torrotro.xlrelease.views.ReleaseBasicView;
import com.torrotro.xlrelease.views.ReleaseFullView;
import com.torrotro.xlrelease.views.ReleaseOverviewSearchView;
import com.torrotro.xlrelease.views.ReleaseOverviewView;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.TemplateLogoView;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReleaseViewConverter extends BaseReleaseConverter implements PlanItemConverter {

  public static final Logger logger = LoggerFactory.getLogger(ReleaseViewConverter.class);

  /**
   * toFullView adds phases, attachments, logo and subreleases only when depth is above 2, so 3 is
   * the smallest depth that yields every part of the view.
   */
  public static final int RELEASE_WITH_EVERYTHING_DEPTH = 3;

  private UserViewConverter userViewConverter;

  private TasksViewConverter tasksViewConverter;

  private PhaseViewConverter phaseViewConverter;

  private ReleaseTitleResolver releaseTitleResolver;

  private ReleaseExtensionsViewConverter releaseExtensionsViewConverter;

  private ReleaseOverviewConverter releaseOverviewConverter;

  private ReleaseService releaseService;

  @Autowired
  public ReleaseViewConverter(UserViewConverter userViewConverter,
                              TasksViewConverter tasksViewConverter,
                              PhaseViewConverter phaseViewConverter,
                              ReleaseTitleResolver releaseTitleResolver,
                              ReleaseExtensionsViewConverter releaseExtensionsViewConverter,
                              ReleaseService releaseService) {
    this.userViewConverter = userViewConverter;
    this.tasksViewConverter = tasksViewConverter;
    this.phaseViewConverter = phaseViewConverter;
    this.releaseTitleResolver = releaseTitleResolver;
    this.releaseExtensionsViewConverter = releaseExtensionsViewConverter;
    this.releaseService = releaseService;
    // Built here instead of injected, so it shares this converter's user and extension converters.
    this.releaseOverviewConverter = new ReleaseOverviewConverter(userViewConverter, releaseExtensionsViewConverter);
  }

  public ReleaseOverviewSearchView toOverviewSearchView(ReleaseSearchResult releaseSearchResult, List<String> properties, int depth, List<String> extensions) {
    return releaseOverviewConverter.toOverviewSearchView(releaseSearchResult, properties, depth, extensions);
  }

  /**
   * Passes an empty mutable list as subreleases, so at depth 3 or more the view gets an empty
   * subrelease list.
   */
  public ReleaseFullView toFullView(Release release, List<Type> allowedTaskTypesForAuthenticatedUser, List<String> properties, List<String> extensions,
    int depth) {
    return toFullView(release, allowedTaskTypesForAuthenticatedUser, properties, extensions, Lists.newArrayList(), depth);
  }

  public ReleaseFullView toFullView(Release release, List<Type> allowedTaskTypesForAuthenticatedUser, List<String> properties, List<String> extensions,
    List<ReleaseBasicDataExt> subReleases, int depth) {
    ReleaseFullView view = new ReleaseFullView();
    populatePlanItemView(view, release);
    view.setKind(release.getKind());
    view.setStatus(release.getStatus());
    view.setReleaseFlag(Flag.toItemFlag(release));
    view.setFlag(Flag.toFlag(release));
    view.setSecurity((EffectiveSecurity) release.get$metadata().get(EffectiveSecurityDecorator.EFFECTIVE_SECURITY()));
    view.setArchived(release.isArchived());
    view.setTutorial(release.isTutorial());
    view.setTags(release.getTags());
    view.setCalendarLinkToken(release.getCalendarLinkToken());
    view.setCalendarPublished(release.isCalendarPublished());
    view.setAbortOnFailure(release.isAbortOnFailure());
    view.setArchiveRelease(release.isArchiveRelease());
    view.setAllowPasswordsInAllFields(release.isAllowPasswordsInAllFields());
    view.setDisableNotifications(release.isDisableNotifications());
    view.setAllowConcurrentReleasesFromTrigger(release.isAllowConcurrentReleasesFromTrigger());
    if (release.hasOwner()) {
      view.setOwner(userViewConverter.toUserView(release.getOwner()));
    }
    if (release.hasScriptUsername()) {
      view.setScriptUsername(userViewConverter.toUserView(release.getScriptUsername()));
    }
    view.setScriptUserPassword(release.getScriptUserPassword());
    view.setStartedFromTaskId(release.getStartedFromTaskId());
    // Both values come from the starting task id; getReleaseStatusFromTaskId gives null for a null
    // id without calling the release service.
    view.setStartedFromTaskReleaseTitle(releaseTitleResolver.getReleaseTitleFromChild(release.getStartedFromTaskId()));
    view.setStartedFromTaskReleaseStatus(getReleaseStatusFromTaskId(release.getStartedFromTaskId()));
    view.setOriginTemplateId(release.getOriginTemplateId());
    view.setOriginTemplateTitle(releaseTitleResolver.getReleaseTitle(release.getOriginTemplateId()));
    view.setVariableMapping(release.getVariableMapping());
    view.setAutoStart(release.isAutoStart());
    view.setAbortComment(release.getAbortComment());

    // A missing id and 0 are both treated as no traceability data, so the view field is only set
    // for other values.
    Integer scmTraceabilityId = release.get$ciAttributes().getScmTraceabilityDataId();
    if (scmTraceabilityId != null && scmTraceabilityId != 0)
      view.set$scmTraceabilityDataId(scmTraceabilityId);

    populateSyntheticProperties(release, view, properties);

    // Depth 1 or less returns only release-level fields; the overview converter uses the same
    // depth thresholds.
    if (depth <= 1) {
      return view;
    }

    // Unlike the overview, which takes only used variables, the full view gets all string variable
    // values.
    if (!release.isTemplate()) {
      view.setVariables(release.getAllStringVariableValues());
    }
    populateExtensions(release, view, extensions);

    // At depth 2 no phase views exist, so the current task is converted on its own and flattened
    // from the domain task.
    if (depth <= 2) {
      if (release.hasCurrentPhase()) {
        Phase currentPhase = release.getCurrentPhase();
        view.setCurrentPhase(currentPhase.getTitle());
        if (currentPhase.hasCurrentTask()) {
          Task currentTask = currentPhase.getCurrentTask();
          view.setCurrentTask(tasksViewConverter.toFullView(currentTask, allowedTaskTypesForAuthenticatedUser));
          view.setCurrentSimpleTasks(flattenCurrentTask(currentTask, tasksViewConverter, allowedTaskTypesForAuthenticatedUser));
        }
      }
      return view;
    }

    if (release.getPhases() != null) {
      view.setPhases(release.getPhases().stream().map(phase -> phaseViewConverter.toFullView(phase, allowedTaskTypesForAuthenticatedUser)).collect(Collectors.toList()));
    }
    // At depth 3 or more the current task view is taken from the phase views already built rather
    // than converted again; the phase index taken from release.getPhases() selects the matching
    // PhaseFullView, which relies on the phase views keeping that order.
    if (release.hasCurrentPhase()) {
      Phase currentPhase = release.getCurrentPhase();
      int phaseIndex = release.getPhases().indexOf(currentPhase);

      view.setCurrentPhase(currentPhase.getTitle());
      if (currentPhase.hasCurrentTask()) {
        PhaseFullView currentPhaseFullView = view.getPhases().get(phaseIndex);
        Task currentTask = currentPhase.getCurrentTask();
        // Searches only the phase view's top-level tasks by id; orElseThrow throws
        // NoSuchElementException when none matches.
        TaskFullView currentTaskFullView = currentPhaseFullView.getTasks()
          .stream()
          .filter(tfv -> tfv.getId().equals(currentTask.getId()))
          .findFirst()
          .orElseThrow();
        view.setCurrentTask(currentTaskFullView);
        view.setCurrentSimpleTasks(flattenCurrentTask(currentTaskFullView));
      }
    }
    if (release.getReleaseAttachments() != null) {
      view.setAttachments(release.getReleaseAttachments().stream().map(AttachmentView::new).collect(Collectors.toList()));
    }

    if (release.getLogo() != null) {
      view.setLogo(new TemplateLogoView(release.getLogo()));
    }

    view.setCustomArchiveAgeHours(release.getCustomArchiveAgeHours());

    view.setAuthor(release.getAuthor());
    view.setCategories(release.getCategories());
    view.setDefaultTargetFolderId(release.getDefaultTargetFolderId());
    view.setAllowTargetFolderOverride(release.getAllowTargetFolderOverride());
    view.setAllowRestartInExecutionView(release.getAllowRestartInExecutionView());
    // Each status string is upper-cased before ReleaseStatus.valueOf, so a lower-case name maps to
    // its constant; an unknown name throws IllegalArgumentException. toList gives an unmodifiable
    // list.
    List<ReleaseBasicView> subReleasesView = subReleases.stream()
      .map((ReleaseBasicDataExt subRelease) ->
        new ReleaseBasicView(subRelease.id(), subRelease.title(),
          ReleaseStatus.valueOf(subRelease.status().toUpperCase()),
          subRelease.startDate(),
          subRelease.endDate()
        )
      )
      .toList();

    view.setSubReleases(subReleasesView);

    return view;
  }

  /**
   * Flatten a Task and all of it's children if it's a task group.
   * A title is synthesized which looks like: "Task group 1 / Task group 2 / Task title"
   */
  @VisibleForTesting
  List<TaskFullView> flattenCurrentTask(Task currentTask, TasksViewConverter tasksViewConverter, List<Type> allowedTaskTypesForAuthenticatedUser) {
    // A plain task gives a one-element list; a group gives only its active non-group descendants,
    // so the list can be empty.
    List<TaskFullView> currentTasks = Lists.newArrayList();

    if (currentTask.isTaskGroup()) {
      collectCurrentSubTasks("", (TaskGroup) currentTask, currentTasks, tasksViewConverter, allowedTaskTypesForAuthenticatedUser);
    } else {
      currentTasks.add(tasksViewConverter.toFullView(currentTask, allowedTaskTypesForAuthenticatedUser));
    }
    return currentTasks;
  }

  private void collectCurrentSubTasks(String parentPrefix, TaskGroup group, List<TaskFullView> target, TasksViewConverter tasksViewConverter, List<Type> allowedTaskTypesForAuthenticatedUser) {
    // Prefixes build up along the nesting: group "A" holding group "B" holding active task "T"
    // gives prefix "A / " at the top call, then "A / B / ", so the title becomes "A / B / T".
    String prefix = group.getTitle() + " / ";
    if (!parentPrefix.isEmpty()) {
      prefix = parentPrefix + prefix;
    }
    // Descendants are added depth first in group order; inactive non-group tasks are skipped.
    for (Task subTask : group.getTasks()) {
      if (subTask.isTaskGroup()) {
        collectCurrentSubTasks(prefix, (TaskGroup) subTask, target, tasksViewConverter, allowedTaskTypesForAuthenticatedUser);
      } else if (subTask.isActive()) {
        TaskFullView view = tasksViewConverter.toFullView(subTask, allowedTaskTypesForAuthenticatedUser);
        view.setTitle(prefix + view.getTitle());
        target.add(view);
      }
    }
  }

  private boolean isTaskGroup(TaskFullView taskFullView) {
    // Compares the view's type name against TaskGroup, so subtypes of TaskGroup also count as
    // groups.
    return Type.valueOf(taskFullView.getType()).isSubTypeOf(Type.valueOf(TaskGroup.class));
  }

  /**
   * Same shape as the domain version, but the view objects already built are added to the list
   * themselves instead of new views.
   */
  List<TaskFullView> flattenCurrentTask(TaskFullView currentTaskFullView) {
    List<TaskFullView> currentTasks = Lists.newArrayList();

    if (isTaskGroup(currentTaskFullView)) {
      collectCurrentSubTasks("", currentTaskFullView, currentTasks);
    } else {
      currentTasks.add(currentTaskFullView);
    }
    return currentTasks;
  }

  /**
   * Walks the view tree depth first; nested groups recurse and only active non-group views are
   * collected.
   */
  private void collectCurrentSubTasks(String parentPrefix, TaskFullView group, List<TaskFullView> target) {
    String prefix = group.getTitle() + " / ";
    if (!parentPrefix.isEmpty()) {
      prefix = parentPrefix + prefix;
    }
    for (TaskFullView subTask : group.getTasks()) {
      if (isTaskGroup(subTask)) {
        collectCurrentSubTasks(prefix, subTask, target);
      } else if (subTask.isActive()) {
        TaskFullView view = subTask;
        view.setTitle(view.getTitle());
        target.add(view);
      }
    }
  }

  private ReleaseStatus getReleaseStatusFromTaskId(String taskId) {
    if (taskId == null) return null;
    // The owning release id is derived from the task id, and its status is read through the
    // release service.
    return releaseService.getStatus(Ids.releaseIdFrom(taskId));
  }

  /**
   * Gives the inherited extension helper the injected converter.
   */
  @Override
  public ReleaseExtensionsViewConverter getReleaseExtensionsViewConverter() {
    return releaseExtensionsViewConverter;
  }

  /**
   * Passes straight through to the overview converter; note the argument order differs from
   * toOverviewSearchView.
   */
  public ReleaseOverviewView toOverviewView(Release release, List<String> properties, List<String> extensions, int depth) {
    return releaseOverviewConverter.toOverviewView(release, properties, extensions, depth);
  }
}
