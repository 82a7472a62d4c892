package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Trigger;

/**
 * The triggers, and the releases they created from templates.
 */
public interface TriggerRepository {

    /** @throws com.torrotro.deployit.exception.NotFoundException when there is no trigger with the id */
    Trigger find(String triggerId);

    /** How many of the releases that triggers created from the template are not finished yet. */
    int getRunningTriggeredReleasesCount(Integer templateCiUid);

    void insertTriggeredRelease(Integer templateUid, Integer triggerUid, Integer releaseUid);

    /** @throws com.torrotro.deployit.exception.NotFoundException when there is no trigger with the id */
    String getTenantIdForTrigger(String triggerId);
}
