/*
 * Setters for a NotificationTask's mail fields (recipients, subject, body, sender, priority) on
 * top of TaskBuilder. Each one writes straight into the wrapped task, so the last call for a field
 * wins, and build returns that same task.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.NotificationTask;
import com.torrotro.xlrelease.domain.notification.MailPriority;

import java.util.Set;

/**
 * Builds a notification task (an e-mail sent when the task runs).
 */
public class NotificationTaskBuilder extends TaskBuilder<NotificationTaskBuilder, NotificationTask> {

    /**
     * Package-private: TaskBuilder.newNotificationTask creates the task from its registered type
     * and passes it in.
     */
    NotificationTaskBuilder(NotificationTask task) {
        super(task);
    }

    /**
     * Replaces any addresses given earlier instead of adding to them; withCc and withBcc work the
     * same way.
     */
    public NotificationTaskBuilder withAddresses(Set<String> addresses) {
        task.setAddresses(addresses);
        return this;
    }

    public NotificationTaskBuilder withSubject(String subject) {
        task.setSubject(subject);
        return this;
    }

    public NotificationTaskBuilder withBody(String body) {
        task.setBody(body);
        return this;
    }

    public NotificationTaskBuilder withReplyTo(String replyTo) {
        task.setReplyTo(replyTo);
        return this;
    }

    public NotificationTaskBuilder withFrom(String from) {
        task.setFrom(from);
        return this;
    }

    public NotificationTaskBuilder withSenderUsername(String senderUsername) {
        task.setSenderUsername(senderUsername);
        return this;
    }

    public NotificationTaskBuilder withSenderPassword(String senderPassword) {
        task.setSenderPassword(senderPassword);
        return this;
    }

    /**
     * The builder name differs from the task's: this sets the task's priority property.
     */
    public NotificationTaskBuilder withMailPriority(MailPriority mailPriority) {
        task.setPriority(mailPriority);
        return this;
    }

    public NotificationTaskBuilder withBcc(Set<String> bcc) {
        task.setBcc(bcc);
        return this;
    }

    public NotificationTaskBuilder withCc(Set<String> cc) {
        task.setCc(cc);
        return this;
    }
}
