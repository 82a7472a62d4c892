package com.torrotro.xlrelease.notifications.actors.extension;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Commands that change the watchers of a task, run with {@code ReleaseActorService.executeCommand}; the
 * answer is the task's watchers after the change.
 */
public final class TaskWatcherExecutionActorMessages {

    private TaskWatcherExecutionActorMessages() {
    }

    public sealed interface WatcherCommand permits AddWatcher, RemoveWatcher, UpdateWatchers {
        String taskId();

        /** The watchers after the command, given those before it. */
        Set<String> apply(Set<String> watchers);
    }

    public record AddWatcher(String taskId, String username) implements WatcherCommand {
        @Override
        public Set<String> apply(Set<String> watchers) {
            Set<String> result = new LinkedHashSet<>(watchers);
            result.add(username);
            return result;
        }
    }

    public record RemoveWatcher(String taskId, String username) implements WatcherCommand {
        @Override
        public Set<String> apply(Set<String> watchers) {
            Set<String> result = new LinkedHashSet<>(watchers);
            result.remove(username);
            return result;
        }
    }

    public record UpdateWatchers(String taskId, Set<String> usernames) implements WatcherCommand {
        @Override
        public Set<String> apply(Set<String> watchers) {
            return new LinkedHashSet<>(usernames);
        }
    }
}
