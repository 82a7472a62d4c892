/*
 * Converts notification tasks to and from the full task view: toFullView extends the view made by
 * the base converter with the mail fields, and fromView builds a new task from those same fields
 * through the notification task builder.
 */
package com.torrotro.xlrelease.domain.tasks.notification;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.NotificationTaskBuilder;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.NotificationTask;
import com.torrotro.xlrelease.domain.notification.MailPriority;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.VariableOrPasswordView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NotificationTaskViewConverter extends BaseTaskViewConverter<NotificationTask> {

    @Override
    public TaskFullView toFullView(NotificationTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        view.setAddresses(task.getAddresses());
        view.setSubject(task.getSubject());
        view.setBody(task.getBody());
        view.setReplyTo(task.getReplyTo());
        view.setFrom(task.getFrom());
        view.setUsername(task.getSenderUsername());
        // The password goes out wrapped in a VariableOrPasswordView, and fromView reads it back
        // through variableOrValue().
        view.setPassword(new VariableOrPasswordView(task.getSenderPassword()));
        view.setBcc(task.getBcc());
        view.setCc(task.getCc());
        // Priority is optional: when absent the view's mail priority stays unset, otherwise it is
        // the importance in lower case, which fromView turns back with MailPriority.fromString.
        if (task.getPriority() != null) {
            view.setMailPriority(task.getPriority().getImportance().toLowerCase());
        }
        return view;
    }

    @Override
    protected NotificationTask fromView(TaskFullView view) {
        // The view must carry a password object, since getPassword() is dereferenced without a
        // null check.
        final NotificationTaskBuilder builder = TaskBuilder.newNotificationTask()
                .withAddresses(view.getAddresses())
                .withSubject(view.getSubject())
                .withBody(view.getBody())
                .withReplyTo(view.getReplyTo())
                .withFrom(view.getFrom())
                .withSenderUsername(view.getUsername())
                .withSenderPassword(view.getPassword().variableOrValue())
                .withMailPriority(MailPriority.fromString(view.getMailPriority()));
        // Bcc and cc are passed only when present, so a null in the view leaves whatever the
        // builder already holds.
        if (view.getBcc() != null) {
            builder.withBcc(view.getBcc());
        }
        if (view.getCc() != null) {
            builder.withCc(view.getCc());
        }
        return builder.build();
    }

    @Override
    protected Class<NotificationTask> getTaskClass() {
        return NotificationTask.class;
    }
}
