package com.torrotro.xlrelease.service;

/**
 * Extension point of {@link ReleaseService}: the service implements it so that other parts can refer to the
 * release operations by this type. It declares no members of its own.
 */
public interface ReleaseServiceExt {
}
