/*
 * Stand-in for the maker's refused-upgrade error, which cannot be had here: the pending upgrades
 * were refused, could not be confirmed, or are not allowed (verify mode).
 */
package com.torrotro.deployit.upgrade;

public class UpgradeRejectedException extends RuntimeException {
    public UpgradeRejectedException(String message) {
        super(message);
    }
}
