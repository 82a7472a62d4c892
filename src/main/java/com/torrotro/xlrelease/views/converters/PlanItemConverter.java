package com.torrotro.xlrelease.views.converters;

/**
 * A converter of plan items that can add release extensions to its views.
 */
public interface PlanItemConverter {
    ReleaseExtensionsViewConverter getReleaseExtensionsViewConverter();
}
