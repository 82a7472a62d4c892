/*
 * Starts welcome releases for newly created users in response to StartWelcomeReleaseEvent. The
 * instance registers with the event bus after construction and deregisters before destruction.
 * Each event is handed to the auxiliary executor, so release creation runs off the publishing
 * thread. On that thread one release is created from the welcome template, and a second from the
 * configure template when the user is an admin; each is then started.
 */
package com.torrotro.xlrelease.content;

import com.google.common.collect.Lists;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.StartWelcomeReleaseEvent;
import com.torrotro.xlrelease.events.Subscribe;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.scheduler.RestartableScheduledExecutorService;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.ReleaseForm;
import com.torrotro.xlrelease.views.UserView;
import com.torrotro.xlrelease.views.VariableView;
import com.torrotro.xlrelease.views.converters.ReleaseFormConverter;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.Future;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class WelcomeTemplateHandler {

    private static final Logger logger = LoggerFactory.getLogger(WelcomeTemplateHandler.class);

    private final ReleaseService releaseService;
    private final ReleaseActorService releaseActorService;
    private final XLReleaseEventBus eventBus;
    private final ReleaseFormConverter releaseFormConverter;
    private final RestartableScheduledExecutorService auxiliaryExecutor;

    @Autowired
    public WelcomeTemplateHandler(final ReleaseService releaseService,
                                  final ReleaseActorService releaseActorService,
                                  final XLReleaseEventBus eventBus,
                                  final ReleaseFormConverter releaseFormConverter,
                                  @Qualifier("auxiliary")
                                  final RestartableScheduledExecutorService auxiliaryExecutor) {
        this.releaseService = releaseService;
        this.releaseActorService = releaseActorService;
        this.eventBus = eventBus;
        this.releaseFormConverter = releaseFormConverter;
        this.auxiliaryExecutor = auxiliaryExecutor;
    }

    /**
     * Throws IllegalStateException when the auxiliary executor is missing or inactive, so nothing
     * is queued before the system is up. The returned Future lets the caller wait for or inspect
     * the background work.
     */
    @Subscribe
    public Future<?> startWelcomeReleaseAsync(final StartWelcomeReleaseEvent startWelcomeReleaseEvent) {
        if (auxiliaryExecutor != null && auxiliaryExecutor.isActive()) {
            return auxiliaryExecutor.submit(() -> startWelcomeRelease(startWelcomeReleaseEvent.getWelcomeUser(), startWelcomeReleaseEvent.getFullName()));
        } else {
            throw new IllegalStateException("System is not fully started. It's not possible to create welcome releases for newly created users.");
        }
    }

    /**
     * The welcome release is always attempted, with the full name prefixed by "Welcome " as its
     * title. Only users for whom XLReleasePermissions.isAdmin is true also get the configure
     * release.
     */
    private void startWelcomeRelease(final String username, final String fullName) {
        startRelease(username, "Applications/FolderSamplesAndTutorials/ReleaseTemplate_welcome", "Welcome " +
                fullName, fullName);

        if (XLReleasePermissions.isAdmin(username)) {
            startRelease(username, "Applications/FolderSamplesAndTutorials/ReleaseTemplate_configure", "Configure Release", fullName);
        }
    }

    /**
     * A missing template is logged and skipped rather than treated as an error, so an admin's
     * second release still goes ahead when only the first template is absent. The template is
     * loaded only to copy its tags onto the new release.
     */
    private void startRelease(String username, String templateId, String title, String fullName) {
        if (!releaseService.exists(templateId)) {
            logger.info("Skipping creation of welcome release because template {} is not in the repository", templateId);
            return;
        }
        ReleaseForm releaseData = new ReleaseForm();
        releaseData.setOwner(new UserView(username, fullName));
        // Start is today at 17:00 and the due date is seven days later at 17:00. Seconds and
        // milliseconds keep the current time's values, and when it is already past 17:00 the start
        // lies earlier the same day.
        releaseData.setScheduledStartDate(new DateTime().withHourOfDay(17).withMinuteOfHour(0).toDate());
        releaseData.setDueDate(new DateTime().plusDays(7).withHourOfDay(17).withMinuteOfHour(0).toDate());
        releaseData.setTitle(title);
        // Binds the template variable ${user} to the login name, not the full name.
        releaseData.setVariables(Lists.newArrayList(new VariableView("${user}", username)));

        final Release sourceTemplate = releaseService.findById(templateId);
        releaseData.setTags(sourceTemplate.getTags());

        // The form becomes a Release that is created from the template, then started as the
        // authenticated-user identity rather than the new owner, without waiting for a response.
        Release welcomeRelease = releaseService.createFromTemplate(templateId, releaseFormConverter.toRelease(releaseData));
        releaseActorService.startReleaseWithoutResponse(welcomeRelease.getId(), User.AUTHENTICATED_USER);
    }

    @PostConstruct
    public void postConstruct() {
        eventBus.register(this);
    }

    @PreDestroy
    public void preDestroy() {
        eventBus.deregister(this);
    }
}
