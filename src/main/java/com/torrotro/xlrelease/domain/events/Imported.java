/*
 * A stateless origin marker; its toString gives "Imported", the simple class name.
 */
package com.torrotro.xlrelease.domain.events;

public class Imported extends ReleaseCreationOrigin {
}
