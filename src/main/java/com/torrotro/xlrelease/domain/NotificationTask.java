/*
 * Holds an e-mail to send: recipient sets, subject, body, reply-to, sender overrides, sender
 * credentials and priority, with the task marked automated in its constructor. The three recipient
 * setters copy their argument into a new LinkedHashSet. Later changes to the caller's set
 * therefore do not reach the task, insertion order is kept, and null becomes an empty set.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.notification.MailPriority;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A task that sends an e-mail.
 */
@Metadata(description = "A task that sends an e-mail.")
public class NotificationTask extends Task {
    /**
     * Starts as an empty set rather than null, like cc and bcc, so callers can iterate it without
     * a null check.
     */
    @Property(description = "Addresses the mail is sent to.")
    protected Set<String> addresses = new LinkedHashSet<>();
    @Property
    protected Set<String> cc = new LinkedHashSet<>();
    @Property
    protected Set<String> bcc = new LinkedHashSet<>();
    @Property
    protected String subject;
    @Property(size = Property.Size.LARGE)
    protected String body;
    @Property
    protected String replyTo;
    @Property(description = "Sender address; the server's own when empty.")
    protected String from;
    @Property(description = "User name for the mail server; the server's own when empty.")
    protected String senderUsername;
    /**
     * Marked as a password property, but the getter still returns the value exactly as stored.
     */
    @Property(password = true)
    protected String senderPassword;
    @Property
    protected MailPriority priority;

    public NotificationTask() {
        automated = true;
    }

    public Set<String> getAddresses() {
        return addresses;
    }

    /**
     * The field is replaced with a copy, so the getter afterwards returns a different set object
     * from the one passed in.
     */
    public void setAddresses(Set<String> addresses) {
        this.addresses = copy(addresses);
    }

    public Set<String> getCc() {
        return cc;
    }

    public void setCc(Set<String> cc) {
        this.cc = copy(cc);
    }

    public Set<String> getBcc() {
        return bcc;
    }

    public void setBcc(Set<String> bcc) {
        this.bcc = copy(bcc);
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

    public String getSenderUsername() {
        return senderUsername;
    }

    public void setSenderUsername(String senderUsername) {
        this.senderUsername = senderUsername;
    }

    public String getSenderPassword() {
        return senderPassword;
    }

    public void setSenderPassword(String senderPassword) {
        this.senderPassword = senderPassword;
    }

    public MailPriority getPriority() {
        return priority;
    }

    public void setPriority(MailPriority priority) {
        this.priority = priority;
    }

    /**
     * Copies into a new insertion-ordered set: null gives an empty set, and a LinkedHashSet
     * holding b then a stays in the order b, a.
     */
    private static Set<String> copy(Set<String> values) {
        return values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(values);
    }
}
