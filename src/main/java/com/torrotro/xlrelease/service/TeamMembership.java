package com.torrotro.xlrelease.service;

import scala.collection.immutable.Set;

/**
 * Principals (user or group names), role names and permission names of a team, or of a change to
 * a team.
 */
public record TeamMembership(Set<String> principals, Set<String> roles, Set<String> permissions) {
}
