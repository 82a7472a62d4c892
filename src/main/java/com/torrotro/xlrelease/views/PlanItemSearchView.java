package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.repository.IdType;
import com.torrotro.xlrelease.search.PlanItemSearchResult;

import java.util.List;

/**
 * One page of template ids (in view form) and titles; the JSON field name is cis.
 */
public class PlanItemSearchView {
    private final long page;
    private final List<PlanItemSearchResult.Item> cis;

    public PlanItemSearchView(PlanItemSearchResult result) {
        this.page = result.getPage();
        this.cis = result.getItems().stream()
                .map(item -> new PlanItemSearchResult.Item(IdType.DOMAIN.convertToViewId(item.id()), item.title()))
                .toList();
    }

    public long getPage() {
        return page;
    }

    public List<PlanItemSearchResult.Item> getCis() {
        return cis;
    }
}
