package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.service.VariableService;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.torrotro.xlrelease.api.internal.ReleaseGlobalAndFolderVariablesDecorator.GLOBAL_AND_FOLDER_VARIABLES;
import static com.torrotro.xlrelease.api.internal.ReleaseServerUrlDecorator.SERVER_URL;

/**
 * Gives releases what is computed when they are read rather than stored with them, by decorator
 * name: {@link ReleaseGlobalAndFolderVariablesDecorator} sets the global variables and the
 * variables of the release's folder and its ancestors; {@link ReleaseServerUrlDecorator} puts the
 * server URL into the release's metadata. Releases decorated together share the cached look-ups.
 */
@Service
public class InternalMetadataDecoratorService {
    private final VariableService variableService;
    private final FolderVariableService folderVariableService;
    private final ServerConfiguration serverConfiguration;

    @Autowired
    public InternalMetadataDecoratorService(@Lazy VariableService variableService,
                                            @Lazy FolderVariableService folderVariableService,
                                            ServerConfiguration serverConfiguration) {
        this.variableService = variableService;
        this.folderVariableService = folderVariableService;
        this.serverConfiguration = serverConfiguration;
    }

    public void decorate(Release release, List<String> decoratorNames) {
        decorate(Collections.singletonList(release), decoratorNames, DecoratorsCache.NO_CACHE());
    }

    public void decorate(List<Release> releases, List<String> decoratorNames, DecoratorsCache cache) {
        for (String decoratorName : decoratorNames) {
            if (GLOBAL_AND_FOLDER_VARIABLES().equals(decoratorName)) {
                releases.forEach(release -> decorateWithVariables(release, cache));
            } else if (SERVER_URL().equals(decoratorName)) {
                releases.forEach(release -> release.get$metadata().put(SERVER_URL(), serverConfiguration.getServerUrl()));
            } else {
                throw new IllegalArgumentException("No release decorator named " + decoratorName);
            }
        }
    }

    private void decorateWithVariables(Release release, DecoratorsCache cache) {
        GlobalVariables globalVariables = (GlobalVariables) cache.getDecoratorCache(GLOBAL_AND_FOLDER_VARIABLES() + ":global")
                .computeIfAbsent(variableService::findGlobalVariablesOrEmpty);
        release.setGlobalVariables(globalVariables);
        String folderId = release.findFolderId();
        if (folderId != null) {
            FolderVariables folderVariables = (FolderVariables) cache.getDecoratorCache(GLOBAL_AND_FOLDER_VARIABLES() + ":" + folderId)
                    .computeIfAbsent(() -> folderVariableService.getAllFromAncestry(folderId));
            release.setFolderVariables(folderVariables);
        }
    }
}
