/*
 * Pairs a page number with the hits on that page, each an id and a title; the constructor keeps
 * both as given, and the getters return the same list.
 */
package com.torrotro.xlrelease.search;

import java.util.List;

/**
 * One page of the ids and titles of templates.
 */
public class PlanItemSearchResult {
    private final long page;
    private final List<Item> items;

    public PlanItemSearchResult(long page, List<Item> items) {
        this.page = page;
        this.items = items;
    }

    public long getPage() {
        return page;
    }

    public List<Item> getItems() {
        return items;
    }

    public record Item(String id, String title) {
    }
}
