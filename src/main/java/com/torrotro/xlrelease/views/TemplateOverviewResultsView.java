/*
 * Holds one page of template overviews: the page number and the given list, read back under the
 * name cis.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

public class TemplateOverviewResultsView {
    private long page;
    private List<TemplateOverview> cis;

    public TemplateOverviewResultsView(long page, List<TemplateOverview> templates) {
        this.page = page;
        this.cis = templates;
    }

    public long getPage() {
        return page;
    }

    public List<TemplateOverview> getCis() {
        return cis;
    }
}
