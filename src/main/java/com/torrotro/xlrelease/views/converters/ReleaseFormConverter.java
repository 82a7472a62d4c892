/*
 * Copies form fields into a fresh Release made from its type descriptor. The owner is reduced to a
 * user name, and tags and variables go into new lists, each variable converted by
 * VariableView.toReleaseVariable.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.views.ReleaseForm;
import com.torrotro.xlrelease.views.VariableView;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/** Builds the unsaved release (or template) data that a {@link ReleaseForm} describes. */
@Component
public class ReleaseFormConverter {

    public Release toRelease(ReleaseForm form) {
        Release release = Type.valueOf(Release.class).getDescriptor().newInstance(null);
        release.setTitle(form.getTitle());
        release.setDescription(form.getDescription());
        release.setKind(form.getKind());
        // A null owner stays null; only the user name is kept, and the full name and email of the
        // user view are dropped.
        release.setOwner(form.getOwner() == null ? null : form.getOwner().getUsername());
        release.setScheduledStartDate(form.getScheduledStartDate());
        release.setDueDate(form.getDueDate());
        // The form must supply non-null tags and variables, since both are copied without a null
        // check.
        release.setTags(new ArrayList<>(form.getTags()));
        release.setVariables(form.getVariables().stream().map(VariableView::toReleaseVariable).collect(Collectors.toList()));
        return release;
    }
}
