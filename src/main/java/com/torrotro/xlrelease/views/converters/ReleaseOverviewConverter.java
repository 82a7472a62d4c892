/*
 * Builds compact overview views of releases, with the amount of nesting set by a depth argument.
 * toOverviewSearchView turns each release of a search result into a view through toOverviewView
 * and keeps the result's page. toOverviewView fills the release-level fields and then stops early
 * by depth, so phases are only built at depth 3 or more. Phases are built by toOverviewPhase,
 * which nests task views through the recursive toOverviewTask and adds up delay, flag and failure
 * counts. Common plan item fields, synthetic properties and extensions are filled by inherited
 * helpers.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.Flag;
import com.torrotro.xlrelease.views.PhaseOverviewView;
import com.torrotro.xlrelease.views.ReleaseOverviewSearchView;
import com.torrotro.xlrelease.views.ReleaseOverviewView;
import com.torrotro.xlrelease.views.TaskOverviewView;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private; ReleaseViewConverter builds one in its constructor and passes its overview
 * calls through to it.
 */
class ReleaseOverviewConverter extends BaseReleaseConverter implements PlanItemConverter {

  public static final Logger logger = LoggerFactory.getLogger(ReleaseOverviewConverter.class);

  private final UserViewConverter userViewConverter;

  private final ReleaseExtensionsViewConverter releaseExtensionsViewConverter;

  public ReleaseOverviewConverter(UserViewConverter userViewConverter, ReleaseExtensionsViewConverter releaseExtensionsViewConverter) {
    this.userViewConverter = userViewConverter;
    this.releaseExtensionsViewConverter = releaseExtensionsViewConverter;
  }

  /**
   * Every release is converted with the same properties, extensions and depth, and the order of
   * the result's releases is kept.
   */
  public ReleaseOverviewSearchView toOverviewSearchView(ReleaseSearchResult releaseSearchResult, List<String> properties, int depth, List<String> extensions) {
    List<ReleaseOverviewView> views = releaseSearchResult.getReleases().stream()
        .map(r -> toOverviewView(r, properties, extensions, depth))
        .collect(Collectors.toList());

    return new ReleaseOverviewSearchView(releaseSearchResult.getPage(), views);
  }

  public ReleaseOverviewView toOverviewView(final Release release, final List<String> properties, final List<String> extensions, final int depth) {
    ReleaseOverviewView view = new ReleaseOverviewView();
    populatePlanItemView(view, release);
    view.setStatus(release.getStatus());
    view.setReleaseFlag(Flag.toItemFlag(release));
    view.setFlag(Flag.toFlag(release));
    view.setArchived(release.isArchived());
    // Security is read from the release's metadata under the effective-security key, not from a
    // release getter, and is cast to EffectiveSecurity.
    view.setSecurity((EffectiveSecurity) release.get$metadata().get(EffectiveSecurityDecorator.EFFECTIVE_SECURITY()));
    view.setTags(release.getTags());
    view.setKind(release.getKind());
    // Without an owner the view's owner stays unset rather than holding an empty user.
    if (release.hasOwner()) {
      view.setOwner(userViewConverter.toUserView(release.getOwner()));
    }
    populateSyntheticProperties(release, view, properties);

    // Depth 1 or less, including 0 and negative values, returns only release-level fields and
    // synthetic properties, with no current phase, variables or extensions.
    if (depth <= 1) {
      return view;
    }

    if (release.hasCurrentPhase()) {
      Phase currentPhase = release.getCurrentPhase();
      view.setCurrentPhase(currentPhase.getTitle());
    }

    // Templates get no variables; other releases get only the string variables the release
    // actually uses.
    if (!release.isTemplate()) {
      view.setVariables(VariableHelper.getUsedStringVariables(release));
    }

    populateExtensions(release, view, extensions);

    // Depth 2 returns here with current phase title, variables and extensions but no phases; depth
    // 3 or more goes on to build them.
    if (depth <= 2) {
      return view;
    }

    // A null phase list leaves phases unset instead of an empty list.
    if (release.getPhases() != null) {
      view.setPhases(release.getPhases().stream().map(this::toOverviewPhase).collect(Collectors.toList()));
    }
    return view;
  }

  private PhaseOverviewView toOverviewPhase(final Phase phase) {
    PhaseOverviewView view = new PhaseOverviewView();
    populatePlanItemView(view, phase);
    view.setStatus(phase.getStatus());
    view.setColor(phase.getColor());
    int taskFailureCount = 0;
    int taskFlaggedCount = 0;
    int taskDelayCount = 0;
    // With a null task list the tasks and all three counts stay unset.
    if(phase.getTasks() != null) {
      view.setTasks(phase.getTasks().stream().map(this::toOverviewTask).collect(Collectors.toList()));

      // Counts run over getAllTasks rather than the top-level list above; groups count for delays
      // and flags, but only non-group tasks add failures, e.g. plain tasks with 1 and 2 failures
      // plus a group give 3.
      for (Task task : phase.getAllTasks()) {
        if (task.hasBeenDelayed()) taskDelayCount++;
        if (task.hasBeenFlagged()) taskFlaggedCount++;
        if (!task.isTaskGroup()) {
          taskFailureCount += task.getFailuresCount();
        }
      }

      view.setTaskDelayCount(taskDelayCount);
      view.setTaskFlaggedCount(taskFlaggedCount);
      view.setTaskFailureCount(taskFailureCount);
    }
    return view;
  }

  private TaskOverviewView toOverviewTask(final Task task) {
    TaskOverviewView view = new TaskOverviewView();
    populatePlanItemView(view, task);
    view.setStatus(task.getStatus());
    view.setTags(task.getTags());

    // Groups recurse into their children, so the view tree matches the group nesting; custom
    // script tasks take their color and icon from their Python script.
    if (task instanceof TaskGroup) {
      List<TaskOverviewView> tasks = ((TaskGroup) task).getTasks().stream()
          .map(this::toOverviewTask)
          .collect(Collectors.toList());
      view.setTasks(tasks);
    } else if (task instanceof CustomScriptTask) {
      CustomScriptTask customScriptTask = (CustomScriptTask) task;
      PythonScript pythonScript = customScriptTask.getPythonScript();
      view.setColor(pythonScript.getTaskColor());
      view.setCustomIconLocation(pythonScript.getIconLocation());
      view.setCustomIconClass(pythonScript.getIconClass());
    }
    return view;
  }

  /**
   * Gives the inherited extension helper the converter passed in at construction.
   */
  @Override
  public ReleaseExtensionsViewConverter getReleaseExtensionsViewConverter() {
    return releaseExtensionsViewConverter;
  }

}
