/*
 * Shared by the release-side converters: a static copier of plan item fields into a view, a static
 * filler of requested release properties, and an instance method that builds extension views. That
 * method goes through the ReleaseExtensionsViewConverter which each concrete subclass supplies
 * through PlanItemConverter.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.views.BaseView;
import com.torrotro.xlrelease.views.PlanItemFullView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills the fields every plan item view has, and the synthetic properties and extensions a caller asks for.
 */
abstract class BaseReleaseConverter implements PlanItemConverter {

    /**
     * Static, so PhaseViewConverter calls it without extending this class; each field is copied
     * one to one from item to view.
     */
    static void populatePlanItemView(PlanItemFullView view, PlanItem item) {
        view.setId(item.getId());
        view.setType(item.getType().toString());
        view.setTitle(item.getTitle());
        view.setDescription(item.getDescription());
        view.setScheduledStartDate(item.getScheduledStartDate());
        view.setDueDate(item.getDueDate());
        view.setStartDate(item.getStartDate());
        view.setEndDate(item.getEndDate());
        view.setPlannedDuration(item.getPlannedDuration());
        view.setFlagStatus(item.getFlagStatus());
        view.setFlagComment(item.getFlagComment());
        view.setOverdue(item.isOverdue());
        // Tags go into a fresh list, and null tags become an empty list, so the view never holds
        // null tags.
        view.setTags(item.getTags() == null ? new ArrayList<>() : new ArrayList<>(item.getTags()));
    }

    /** The asked-for properties the release's type has (e.g. ones added by a plugin), referenced items by id. */
    static void populateSyntheticProperties(Release release, BaseView view, List<String> properties) {
        // Null or empty names leave the view's synthetic properties unset rather than setting an
        // empty map.
        if (properties == null || properties.isEmpty()) {
            return;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (String name : properties) {
            // Names the release's type lacks are skipped without error, e.g. ["a","b"] where only
            // "a" exists gives {a: value}.
            if (release.hasProperty(name)) {
                Object value = release.getProperty(name);
                // A configuration item value is replaced by its id; the LinkedHashMap keeps the
                // requested order.
                values.put(name, value instanceof ConfigurationItem ci ? ci.getId() : value);
            }
        }
        view.setSyntheticProperties(values);
    }

    /**
     * Calls the subclass's getReleaseExtensionsViewConverter only when at least one extension name
     * is given.
     */
    void populateExtensions(Release release, BaseView view, List<String> extensions) {
        if (extensions != null && !extensions.isEmpty()) {
            view.setExtensions(getReleaseExtensionsViewConverter().toViews(release, extensions));
        }
    }
}
