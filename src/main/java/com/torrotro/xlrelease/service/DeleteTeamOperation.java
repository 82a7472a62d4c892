package com.torrotro.xlrelease.service;

/**
 * Deletes an existing team of the container.
 */
public record DeleteTeamOperation(String containerId, String teamName) implements TeamUpdateOperation {
}
