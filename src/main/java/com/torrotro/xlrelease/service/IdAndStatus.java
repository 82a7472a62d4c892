package com.torrotro.xlrelease.service;

/**
 * The id of a plan item (a release, a phase or a task) with the name of its current status.
 */
public record IdAndStatus(String id, String status) {
}
