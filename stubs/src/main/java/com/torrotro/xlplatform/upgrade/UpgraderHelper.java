/*
 * Stand-in for the maker's platform upgrade helpers, which cannot be had here: only the choice of
 * the upgrade steps that still apply to stored data.
 */
package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.Comparator;
import java.util.List;

public final class UpgraderHelper {
    private UpgraderHelper() {
    }

    /** A new list of the upgrades newer than the stored version, in version order. */
    public static List<Upgrade> filterApplicable(List<Upgrade> upgrades, Version storedVersion) {
        return upgrades.stream()
                .filter(upgrade -> upgrade.getUpgradeVersion().compareTo(storedVersion) > 0)
                .sorted(Comparator.comparing(Upgrade::getUpgradeVersion))
                .toList();
    }
}
