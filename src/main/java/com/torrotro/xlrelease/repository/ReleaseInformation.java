package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

/**
 * A short summary of a live or archived release or template.
 */
public record ReleaseInformation(String id, String title, ReleaseStatus status, ReleaseKind kind) {
}
