/*
 * Copies the summary fields of a release overview, as they are, into a new BasicReleaseView.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.api.v1.views.BasicReleaseView;
import com.torrotro.xlrelease.views.ReleaseOverview;

public class BasicReleaseViewConverter {

    public static BasicReleaseView fromReleaseOverview(ReleaseOverview releaseOverview) {
        BasicReleaseView basicReleaseView = new BasicReleaseView();
        // A null overview gives an empty view rather than null, so callers always get an object
        // back.
        if (releaseOverview != null) {
            basicReleaseView.setId(releaseOverview.getId());
            basicReleaseView.setType(releaseOverview.getType());
            basicReleaseView.setTitle(releaseOverview.getTitle());
            basicReleaseView.setStartDate(releaseOverview.getStartDate());
            basicReleaseView.setEndDate(releaseOverview.getEndDate());
            basicReleaseView.setStatus(releaseOverview.getStatus());
            basicReleaseView.setArchived(releaseOverview.isArchived());
            basicReleaseView.setKind(releaseOverview.getKind());
        }
        return basicReleaseView;
    }

}
