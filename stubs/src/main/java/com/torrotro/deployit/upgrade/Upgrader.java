/*
 * Stand-in for the maker's upgrader, which cannot be had here: keeps the data version of each
 * component in table XLR_COMPONENT_VERSIONS of the repository database, finds the Upgrade beans of
 * each component and applies those newer than its stored version, in version order, recording the
 * version reached after each step. A component without a stored version has new data: its upgrades
 * do not apply.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;
import com.torrotro.xlrelease.XLReleaseServerLaunchOptions;

import java.io.Console;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class Upgrader {
    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);

    private final JdbcTemplate jdbcTemplate;
    private final List<Upgrade> upgrades;

    public Upgrader(@Qualifier("xlrRepositoryJdbcTemplate") JdbcTemplate xlrRepositoryJdbcTemplate, List<Upgrade> upgrades) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
        this.upgrades = upgrades;
    }

    /**
     * The stored data version of the component, null when none is stored.
     *
     * @throws RuntimeException when the versions cannot be read, e.g. before the table exists
     */
    public Version getComponentVersion(String component) {
        List<String> versions = jdbcTemplate.queryForList("SELECT VERSION FROM XLR_COMPONENT_VERSIONS WHERE COMPONENT = ?", String.class, component);
        return versions.isEmpty() ? null : Version.valueOf(versions.get(0));
    }

    public void setComponentVersion(String component, Version version) {
        if (jdbcTemplate.update("UPDATE XLR_COMPONENT_VERSIONS SET VERSION = ? WHERE COMPONENT = ?", version.toString(), component) == 0) {
            jdbcTemplate.update("INSERT INTO XLR_COMPONENT_VERSIONS (COMPONENT, VERSION) VALUES (?, ?)", component, version.toString());
        }
    }

    /**
     * The upgrade steps of each component, in version order, in new lists; every component with a
     * stored version has an entry, an empty list when it has no steps.
     */
    public Map<String, List<Upgrade>> findUpgrades() {
        Map<String, List<Upgrade>> byComponent = new TreeMap<>();
        jdbcTemplate.queryForList("SELECT COMPONENT FROM XLR_COMPONENT_VERSIONS", String.class)
                .forEach(component -> byComponent.put(component, new ArrayList<>()));
        upgrades.forEach(upgrade -> byComponent.computeIfAbsent(upgrade.getComponent(), component -> new ArrayList<>()).add(upgrade));
        byComponent.values().forEach(steps -> steps.sort(Comparator.comparing(Upgrade::getUpgradeVersion)));
        return byComponent;
    }

    /**
     * Asks on the console whether the pending upgrades may be applied; with the launch option
     * -force-upgrades they are accepted without asking.
     *
     * @throws UpgradeRejectedException when they are refused, or when there is no console to ask on
     */
    public void askForUpgrade() {
        XLReleaseServerLaunchOptions options = XLReleaseServerLaunchOptions.getInstance();
        String pending = describe(pendingUpgrades());
        if (options != null && options.isForceUpgrades()) {
            logger.info("Applying the pending upgrades without asking (-force-upgrades): {}", pending);
            return;
        }
        Console console = System.console();
        if (console == null) {
            // Logged here as well: the start sequence stops on this exception without saying why.
            String message = "Upgrades are pending (" + pending + ") and there is no console to confirm them. "
                    + "Start the server with -force-upgrades to apply them.";
            logger.error(message);
            throw new UpgradeRejectedException(message);
        }
        console.printf("The repository needs these upgrades: %s%n", pending);
        String answer = console.readLine("Do you want to apply them now? [yes/no]: ");
        if (answer == null || !(answer.trim().equalsIgnoreCase("yes") || answer.trim().equalsIgnoreCase("y"))) {
            logger.error("The upgrades were refused: {}", pending);
            throw new UpgradeRejectedException("The upgrades were refused: " + pending);
        }
    }

    /**
     * Applies the pending upgrades of every component in version order, recording the version
     * reached after each step.
     *
     * @param verifyMode only check: no upgrade may be pending
     * @throws UpgradeRejectedException in verify mode, when upgrades are pending
     */
    public void autoUpgrade(boolean verifyMode) {
        Map<String, List<Upgrade>> pending = pendingUpgrades();
        if (pending.isEmpty()) {
            return;
        }
        if (verifyMode) {
            throw new UpgradeRejectedException("Upgrades are pending: " + describe(pending));
        }
        pending.forEach((component, steps) -> {
            for (Upgrade upgrade : steps) {
                logger.info("Upgrading the data of {} to version {} ({})", component, upgrade.getUpgradeVersion(), upgrade.getClass().getName());
                upgrade.doUpgrade();
                setComponentVersion(component, upgrade.getUpgradeVersion());
            }
        });
    }

    private Map<String, List<Upgrade>> pendingUpgrades() {
        Map<String, List<Upgrade>> pending = new LinkedHashMap<>();
        findUpgrades().forEach((component, steps) -> {
            Version stored = getComponentVersion(component);
            List<Upgrade> applicable = stored == null ? List.of() : UpgraderHelper.filterApplicable(steps, stored);
            if (!applicable.isEmpty()) {
                pending.put(component, applicable);
            }
        });
        return pending;
    }

    private static String describe(Map<String, List<Upgrade>> pending) {
        return pending.entrySet().stream()
                .map(entry -> entry.getKey() + " to " + entry.getValue().stream().map(upgrade -> upgrade.getUpgradeVersion().toString()).collect(Collectors.joining(", ")))
                .collect(Collectors.joining("; "));
    }
}
