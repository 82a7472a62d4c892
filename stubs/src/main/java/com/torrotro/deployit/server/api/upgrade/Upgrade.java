/*
 * Stand-in for the maker's upgrade step, which cannot be had here: one change of the stored data of
 * a component that brings it to a data version. Upgrade steps are Spring beans; the Upgrader finds
 * them and runs those newer than the stored version of their component, in version order.
 */
package com.torrotro.deployit.server.api.upgrade;

public abstract class Upgrade {

    /** The component whose data this step changes, e.g. "xl-release". */
    public abstract String getComponent();

    /** The data version of the component once this step has run. */
    public abstract Version getUpgradeVersion();

    /** Changes the stored data; throws when it cannot, and then the version stays where it was. */
    public abstract void doUpgrade();
}
