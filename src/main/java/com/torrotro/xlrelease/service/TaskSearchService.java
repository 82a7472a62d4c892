/*
 * Builds one page of the task list in memory. A single search fetches the planned and active
 * releases under the folder, and a predicate built from the filters picks each release's tasks.
 * The kept tasks become full views limited by the user's allowed task types, and the page is then
 * cut from the releases that kept any task. Page numbers and totals count releases, not tasks.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.TasksFilters;
import com.torrotro.xlrelease.views.converters.TasksViewConverter;
import com.torrotro.xlrelease.views.tasks.TaskListRelease;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * The task list: the tasks of the planned and active releases the user may view, grouped by release.
 * A page holds up to the asked number of releases, each with all its matching tasks.
 */
@Service
public class TaskSearchService {
    private static final int DEFAULT_TASK_LIMIT = 100;

    private final ReleaseSearchService releaseSearchService;
    private final TasksViewConverter tasksViewConverter;
    private final TaskAccessService taskAccessService;

    public TaskSearchService(ReleaseSearchService releaseSearchService, TasksViewConverter tasksViewConverter, TaskAccessService taskAccessService) {
        this.releaseSearchService = releaseSearchService;
        this.tasksViewConverter = tasksViewConverter;
        this.taskAccessService = taskAccessService;
    }

    public static int DEFAULT_TASK_LIMIT() {
        return DEFAULT_TASK_LIMIT;
    }

    public Page<TaskListRelease> getTasksByRelease(TasksFilters filters, int page, Integer numberByPage) {
        // A null filter set is read as a new TasksFilters, so every filter below falls back to
        // that object's defaults.
        TasksFilters given = filters == null ? new TasksFilters() : filters;
        ReleasesFilters releasesFilters = new ReleasesFilters();
        releasesFilters.setPlanned(true);
        releasesFilters.setActive(true);
        releasesFilters.setParentId(given.getFolderId());
        // The caller's page and size are not passed to the search but applied after task
        // filtering, because a release belongs on a page only if it has a matching task.
        List<Release> releases = releaseSearchService.search(releasesFilters, new com.torrotro.xlrelease.repository.Page(0, 1, Integer.MAX_VALUE, true)).getReleases();

        List<Type> allowedTaskTypes = taskAccessService.getAllowedTaskTypesForAuthenticatedUser();
        List<TaskListRelease> matching = new ArrayList<>();
        for (Release release : releases) {
            List<Task> tasks = release.getAllTasks().stream().filter(matches(given, release)).toList();
            // Releases with no matching task are left out entirely and do not count toward the
            // page total.
            if (!tasks.isEmpty()) {
                matching.add(new TaskListRelease(release, tasks.stream().map(task -> tasksViewConverter.toFullView(task, allowedTaskTypes)).toList()));
            }
        }
        // PageRequest.of throws IllegalArgumentException for a negative page or a size below one;
        // for page 2 with 10 per page the offset is 20, so the content is the 21st to 30th
        // matching release.
        PageRequest pageRequest = PageRequest.of(page, numberByPage);
        List<TaskListRelease> content = matching.stream().skip(pageRequest.getOffset()).limit(numberByPage).toList();
        return new PageImpl<>(content, pageRequest, matching.size());
    }

    private static Predicate<Task> matches(TasksFilters filters, Release release) {
        // Trimmed and lower-cased once per release, so "  Deploy " becomes "deploy" and matches a
        // task titled "Deploy app" or any task of a release whose title contains it; blank text
        // filters nothing.
        String text = filters.getFilter() == null ? "" : filters.getFilter().trim().toLowerCase(Locale.ROOT);
        String user = User.AUTHENTICATED_USER.getName();
        // Every condition must hold: null or empty statuses allow any status, null tags add no
        // condition, assigned-to-me needs an authenticated user whose name equals the owner
        // ignoring case, and not-assigned needs both owner and team to be null.
        return task -> (text.isEmpty() || contains(task.getTitle(), text) || contains(release.getTitle(), text))
                && (filters.getStatuses() == null || filters.getStatuses().isEmpty() || filters.getStatuses().contains(task.getStatus()))
                && (filters.getTags() == null || task.getTags().containsAll(filters.getTags()))
                && (!filters.isAssignedToMe() || (user != null && user.equalsIgnoreCase(task.getOwner())))
                && (!filters.isNotAssigned() || (task.getOwner() == null && task.getTeam() == null));
    }

    /**
     * A null value never matches; it is lower-cased the same way as the search text, so the match
     * ignores case.
     */
    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(text);
    }
}
