/*
 * toViews picks one of three builders for each name and keeps only non-null views, keyed by the
 * requested name in request order. Progress sums the per-phase counts from ReleaseProgress,
 * template reads a ReleaseInformation from the release metadata, and carried finds an extension by
 * type name and copies its visible properties.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseExtension;
import com.torrotro.xlrelease.repository.IdType;
import com.torrotro.xlrelease.repository.ReleaseInformation;
import com.torrotro.xlrelease.risk.domain.progress.ReleaseProgress;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.views.ReleaseExtensionView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Views of the extensions asked for by name: "progress" (task counts of the release and of each
 * phase), "template" (the live template the release was created from, when the search put it in
 * the release's metadata), or an extension the release carries, named after its type with or
 * without "Extension".
 */
@Component
public class ReleaseExtensionsViewConverter {
    /**
     * These names are checked before carried extensions, so a request for "progress" never reaches
     * an extension of that name.
     */
    public static final String PROGRESS = "progress";
    public static final String TEMPLATE = "template";

    public Map<String, ReleaseExtensionView> toViews(Release release, List<String> names) {
        Map<String, ReleaseExtensionView> views = new LinkedHashMap<>();
        for (String name : names) {
            // The name checks are exact and case-sensitive, so "Progress" falls through to
            // carried.
            ReleaseExtensionView view = PROGRESS.equals(name) ? progress(release) : TEMPLATE.equals(name) ? template(release) : carried(release, name);
            // Unknown names, and a template missing from the metadata, are dropped without error.
            if (view != null) {
                views.put(name, view);
            }
        }
        return views;
    }

    private static ReleaseExtensionView progress(Release release) {
        ReleaseExtensionView view = new ReleaseExtensionView();
        Map<String, Map<String, Long>> phases = new LinkedHashMap<>();
        long total = 0, done = 0;
        for (Map.Entry<String, String> phase : ReleaseProgress.of(release).getPhasesProgress().entrySet()) {
            // Each phase value holds "total;done", e.g. "5;2" gives totalTasks 5 and doneTasks 2.
            String[] counts = phase.getValue().split(";");
            long phaseTotal = Long.parseLong(counts[0]), phaseDone = Long.parseLong(counts[1]);
            // Phase keys become view ids, and the LinkedHashMap keeps the order ReleaseProgress
            // returns.
            phases.put(IdType.DOMAIN.convertToViewId(phase.getKey()), Map.of("totalTasks", phaseTotal, "doneTasks", phaseDone));
            // The release totals are sums over phases, e.g. "5;2" and "3;3" give totalTasks 8 and
            // doneTasks 5.
            total += phaseTotal;
            done += phaseDone;
        }
        view.getValues().put("totalTasks", total);
        view.getValues().put("doneTasks", done);
        view.getValues().put("phases", phases);
        return view;
    }

    private static ReleaseExtensionView template(Release release) {
        // An absent key (null) or a value of another type both fail the pattern match and give
        // null.
        if (!(release.get$metadata().get(ReleaseSearchService.ORIGIN_TEMPLATE) instanceof ReleaseInformation template)) {
            return null;
        }
        ReleaseExtensionView view = new ReleaseExtensionView();
        view.getValues().put("id", IdType.DOMAIN.convertToViewId(template.id()));
        view.getValues().put("title", template.title());
        view.getValues().put("status", template.status());
        return view;
    }

    private static ReleaseExtensionView carried(Release release, String name) {
        if (release.getExtensions() == null) {
            return null;
        }
        for (ReleaseExtension extension : release.getExtensions()) {
            String typeName = extension.getType().getName();
            // The match ignores case, e.g. "approval" matches type name "Approval" or
            // "ApprovalExtension"; the first matching extension wins.
            if (typeName.equalsIgnoreCase(name) || typeName.equalsIgnoreCase(name + "Extension")) {
                ReleaseExtensionView view = new ReleaseExtensionView();
                for (PropertyDescriptor pd : extension.getType().getDescriptor().getPropertyDescriptors()) {
                    // Hidden properties are left out, and values are copied as stored, without
                    // conversion.
                    if (!pd.isHidden()) {
                        view.getValues().put(pd.getName(), extension.getProperty(pd.getName()));
                    }
                }
                return view;
            }
        }
        return null;
    }
}
