/*
 * Decorates releases, by decorator name, with data computed at read time. Global and folder
 * variables are set on each release, while the server URL, the current user's effective
 * permissions and the blackouts its dates meet go into its $metadata map. decorate applies the
 * names in the order given, each to every release before the next. On an unknown name it throws,
 * after any earlier names have already changed the releases. Variable look-ups go through the
 * DecoratorsCache, so releases decorated in one call share them.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.blackout.BlackoutMetadata;
import com.torrotro.xlrelease.domain.calendar.Blackout;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.CalendarService;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.service.VariableService;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.torrotro.xlrelease.api.internal.ReleaseGlobalAndFolderVariablesDecorator.GLOBAL_AND_FOLDER_VARIABLES;
import static com.torrotro.xlrelease.api.internal.ReleaseServerUrlDecorator.SERVER_URL;

/**
 * Gives releases what is computed when they are read rather than stored with them, by decorator
 * name: {@link ReleaseGlobalAndFolderVariablesDecorator} sets the global variables and the
 * variables of the release's folder and its ancestors; {@link ReleaseServerUrlDecorator} puts the
 * server URL into the release's metadata; {@link EffectiveSecurityDecorator} the current user's
 * permissions on it; {@link BlackoutMetadata} the blackout periods its dates meet. Releases
 * decorated together share the cached look-ups.
 */
@Service
public class InternalMetadataDecoratorService {
    private final VariableService variableService;
    private final FolderVariableService folderVariableService;
    private final ServerConfiguration serverConfiguration;
    private final PermissionChecker permissionChecker;
    private final CalendarService calendarService;

    @Autowired
    public InternalMetadataDecoratorService(@Lazy VariableService variableService,
                                            @Lazy FolderVariableService folderVariableService,
                                            ServerConfiguration serverConfiguration,
                                            @Lazy PermissionChecker permissionChecker,
                                            @Lazy CalendarService calendarService) {
        this.variableService = variableService;
        this.folderVariableService = folderVariableService;
        this.serverConfiguration = serverConfiguration;
        this.permissionChecker = permissionChecker;
        this.calendarService = calendarService;
    }

    public void decorate(Release release, List<String> decoratorNames) {
        // One release with the no-op cache, so every variable look-up goes to the services.
        decorate(Collections.singletonList(release), decoratorNames, DecoratorsCache.NO_CACHE());
    }

    public void decorate(List<Release> releases, List<String> decoratorNames, DecoratorsCache cache) {
        // Names are compared exactly, so a name differing in case or spelling ends in
        // IllegalArgumentException.
        for (String decoratorName : decoratorNames) {
            if (GLOBAL_AND_FOLDER_VARIABLES().equals(decoratorName)) {
                releases.forEach(release -> decorateWithVariables(release, cache));
            } else if (SERVER_URL().equals(decoratorName)) {
                releases.forEach(release -> release.get$metadata().put(SERVER_URL(), serverConfiguration.getServerUrl()));
            } else if (EffectiveSecurityDecorator.EFFECTIVE_SECURITY().equals(decoratorName)) {
                releases.forEach(release -> release.get$metadata().put(decoratorName, effectiveSecurity(release)));
            } else if (BlackoutMetadata.BLACKOUT().equals(decoratorName)) {
                releases.forEach(release -> release.get$metadata().put(decoratorName, blackouts(release)));
            } else {
                throw new IllegalArgumentException("No release decorator named " + decoratorName);
            }
        }
    }

    /** The permissions of the release's (or template's) level that the current user holds on it. */
    private EffectiveSecurity effectiveSecurity(Release release) {
        // A template is checked against the template permission names and a release against the
        // release ones, asking the checker about each on the release id in turn. The LinkedHashSet
        // keeps the order of that list and drops duplicates.
        List<String> names = release.isTemplate() ? XLReleasePermissions.getTemplatePermissions() : XLReleasePermissions.getReleasePermissions();
        Set<String> held = new LinkedHashSet<>();
        for (String name : names) {
            if (permissionChecker.hasPermission(Permission.find(name), release.getId())) {
                held.add(name);
            }
        }
        return new EffectiveSecurity(held);
    }

    /** The blackout periods that the release's planned or actual time span meets. */
    private List<Blackout> blackouts(Release release) {
        // Actual dates win over planned ones. A release not yet started, scheduled for 1 May and
        // due 3 May, asks for the blackouts from 1 to 3 May. With no start of either kind the list
        // is empty, and with a start but no end the span is that one instant.
        Date start = release.getStartDate() != null ? release.getStartDate() : release.getScheduledStartDate();
        Date end = release.getEndDate() != null ? release.getEndDate() : release.getDueDate();
        return start == null ? List.of() : calendarService.getBlackouts(start, end == null ? start : end);
    }

    private void decorateWithVariables(Release release, DecoratorsCache cache) {
        // The global set is keyed 'globalAndFolderVariables:global' for all releases, and each
        // folder's set is keyed 'globalAndFolderVariables:' plus the folder id, so releases in one
        // folder share one ancestry look-up. A null result is not stored and is fetched again.
        GlobalVariables globalVariables = (GlobalVariables) cache.getDecoratorCache(GLOBAL_AND_FOLDER_VARIABLES() + ":global")
                .computeIfAbsent(variableService::findGlobalVariablesOrEmpty);
        release.setGlobalVariables(globalVariables);
        String folderId = release.findFolderId();
        // Without a folder id the release keeps whatever folder variables it already had.
        if (folderId != null) {
            FolderVariables folderVariables = (FolderVariables) cache.getDecoratorCache(GLOBAL_AND_FOLDER_VARIABLES() + ":" + folderId)
                    .computeIfAbsent(() -> folderVariableService.getAllFromAncestry(folderId));
            release.setFolderVariables(folderVariables);
        }
    }
}
