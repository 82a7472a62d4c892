/*
 * A stateless creation-origin marker; the inherited toString gives its simple class name.
 */
package com.torrotro.xlrelease.domain.events;

public class CreatedWithoutTemplate extends ReleaseCreationOrigin {
}
