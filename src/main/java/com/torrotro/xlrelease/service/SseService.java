package com.torrotro.xlrelease.service;

import com.torrotro.deployit.security.Permissions;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * The topics (release or task ids) whose server-sent events each user follows. The user is the authenticated
 * user of the calling thread.
 */
@Service
public class SseService {

    private final Map<String, Set<String>> topicsByUser = new ConcurrentHashMap<>();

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
}
