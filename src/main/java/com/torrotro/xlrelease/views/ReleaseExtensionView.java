package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One extension of a release view (e.g. "progress"); its values are written as the fields of its JSON object.
 */
public class ReleaseExtensionView {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getValues() {
        return values;
    }
}
