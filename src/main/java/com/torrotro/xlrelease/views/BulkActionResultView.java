package com.torrotro.xlrelease.views;

import java.util.List;

/**
 * The ids (view form) of the items a bulk action was done on.
 */
public class BulkActionResultView {
    private List<String> ids;

    public BulkActionResultView(List<String> ids) {
        this.ids = ids;
    }

    public List<String> getIds() {
        return ids;
    }
}
