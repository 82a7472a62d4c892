package com.torrotro.xlrelease.repository.query;

import java.util.Date;

/**
 * The little of a release that a list of sub-releases shows; the status is the name of a
 * ReleaseStatus.
 */
public record ReleaseBasicDataExt(String id, String title, String status, Date startDate, Date endDate) {
}
