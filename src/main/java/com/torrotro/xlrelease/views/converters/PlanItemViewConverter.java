package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.search.PlanItemSearchResult;
import com.torrotro.xlrelease.views.PlanItemSearchView;

import org.springframework.stereotype.Component;

/**
 * Wraps a search result in a search view; the PlanItemSearchView constructor does all the copying,
 * and the converter keeps no state.
 */
@Component
public class PlanItemViewConverter {

    public PlanItemSearchView toSearchView(PlanItemSearchResult searchResult) {
        return new PlanItemSearchView(searchResult);
    }
}
