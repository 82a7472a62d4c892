package com.torrotro.xlrelease.service;

import com.torrotro.deployit.security.Permissions;
import com.torrotro.xlrelease.domain.events.CommentCreatedEvent;
import com.torrotro.xlrelease.domain.events.CommentDeletedEvent;
import com.torrotro.xlrelease.domain.events.CommentUpdatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseDeletedEvent;
import com.torrotro.xlrelease.domain.events.PhaseMovedEvent;
import com.torrotro.xlrelease.domain.events.PhaseUpdatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TaskCreatedEvent;
import com.torrotro.xlrelease.domain.events.TaskDeletedEvent;
import com.torrotro.xlrelease.domain.events.TaskMovedEvent;
import com.torrotro.xlrelease.domain.events.TaskStatusLineUpdated;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.events.Subscribe;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.spring.configuration.ExecutorNames;

import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseEventSink;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The topics (release, task or execution ids) whose server-sent events each user follows, and the users' open
 * event streams. The user is the authenticated user of the calling thread. A change of a release, phase, task or
 * comment goes, as an event named after the domain event with the changed item's id as data, to the users that
 * follow the item or one of the items holding it; the events are sent on the sse-events executor, in order for
 * each stream.
 */
@Service
public class SseService {

    private final Map<String, Set<String>> topicsByUser = new ConcurrentHashMap<>();
    private final Map<String, Set<Stream>> streamsByUser = new ConcurrentHashMap<>();
    private final Executor executor;

    public SseService(@Qualifier(ExecutorNames.SSE_EVENTS_EXECUTOR_NAME) Executor executor) {
        this.executor = executor;
    }

    /** Opens an event stream of the user: the events of the topics the user follows go to it until it is closed. */
    public void register(SseEventSink sink, Sse sse) {
        streamsByUser.computeIfAbsent(currentUser(), user -> ConcurrentHashMap.newKeySet()).add(new Stream(sink, sse));
    }

    /** Sends the event to the streams of the users that follow one of the topics; closed streams are dropped. */
    public void send(Set<String> topicIds, String name, String data) {
        Set<String> users = new HashSet<>();
        topicIds.forEach(topicId -> users.addAll(subscribersOf(topicId)));
        for (String user : users) {
            Set<Stream> streams = streamsByUser.getOrDefault(user, Set.of());
            streams.removeIf(stream -> stream.sink.isClosed());
            streams.forEach(stream -> stream.send(name, data, executor, streams));
        }
    }

    @Subscribe
    public void onEvent(XLReleaseEvent event) {
        String id = changedId(event);
        Set<String> topicIds = new HashSet<>();
        for (String topicId = id; topicId != null && !Ids.isRoot(topicId); topicId = Ids.getParentId(topicId)) {
            topicIds.add(topicId);
        }
        if (!topicIds.isEmpty()) {
            send(topicIds, event.getClass().getSimpleName(), id);
        }
    }

    /** The id of the release, phase, task or comment that the event changes; null for events of other things. */
    private static String changedId(XLReleaseEvent event) {
        if (event instanceof ReleaseUpdatedEvent e) return e.updated().getId();
        if (event instanceof PhaseCreatedEvent e) return e.phase().getId();
        if (event instanceof PhaseUpdatedEvent e) return e.updated().getId();
        if (event instanceof PhaseDeletedEvent e) return e.phase().getId();
        if (event instanceof PhaseMovedEvent e) return e.phase().getId();
        if (event instanceof TaskCreatedEvent e) return e.task().getId();
        if (event instanceof TaskUpdatedEvent e) return e.updated().getId();
        if (event instanceof TaskDeletedEvent e) return e.task().getId();
        if (event instanceof TaskMovedEvent e) return e.savedTask().getId();
        if (event instanceof TaskStatusLineUpdated e) return e.taskId();
        if (event instanceof CommentCreatedEvent e) return e.comment().getId();
        if (event instanceof CommentUpdatedEvent e) return e.updated().getId();
        if (event instanceof CommentDeletedEvent e) return e.comment().getId();
        return null;
    }

    public void subscribeTopicToUser(String topicId) {
        topicsByUser.computeIfAbsent(currentUser(), user -> ConcurrentHashMap.newKeySet()).add(topicId);
    }

    public void unsubscribeTopicToUser(String topicId) {
        topicsByUser.computeIfPresent(currentUser(), (user, topics) -> {
            topics.remove(topicId);
            return topics.isEmpty() ? null : topics;
        });
    }

    /** The users that follow the topic, to whose event streams its events go. */
    public Set<String> subscribersOf(String topicId) {
        return topicsByUser.entrySet().stream()
                .filter(entry -> entry.getValue().contains(topicId))
                .map(Map.Entry::getKey)
                .collect(Collectors.toUnmodifiableSet());
    }

    private static String currentUser() {
        String user = Permissions.getAuthenticatedUserName();
        if (user == null) {
            throw new IllegalStateException("Following a topic needs an authenticated user");
        }
        return user;
    }

    private static final class Stream {
        private final SseEventSink sink;
        private final Sse sse;
        private CompletableFuture<?> last = CompletableFuture.completedFuture(null);

        private Stream(SseEventSink sink, Sse sse) {
            this.sink = sink;
            this.sse = sse;
        }

        /** Sends after the events sent before; a stream that fails to take it (its client left) is dropped. */
        private synchronized void send(String name, String data, Executor executor, Set<Stream> streams) {
            last = last.thenRunAsync(() -> {
                try {
                    sink.send(sse.newEvent(name, data)).toCompletableFuture().join();
                } catch (RuntimeException failure) {
                    streams.remove(this);
                }
            }, executor);
        }
    }
}
