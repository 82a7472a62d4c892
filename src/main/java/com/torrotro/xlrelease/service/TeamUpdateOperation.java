package com.torrotro.xlrelease.service;

/**
 * One change to the teams of a container, on the team of that name in the container.
 */
public sealed interface TeamUpdateOperation permits CreateTeamOperation, UpdateTeamOperation, DeleteTeamOperation {

    String containerId();

    String teamName();
}
