/*
 * Stand-in for the maker's setup upgrade helper, which cannot be had here: copies the
 * configuration files and data folders of a previous installation into the current working
 * directory, and names the files that must be reviewed by hand.
 */
package com.torrotro.deployit.setup;

import java.io.File;
import java.util.List;

public class UpgradeHelper {
    private final File previousInstallation;
    private final boolean forceUpgrades;
    private final FileCopier fileCopier;

    public UpgradeHelper(String previousInstallation, boolean forceUpgrades, FileCopier fileCopier) {
        this.previousInstallation = new File(previousInstallation);
        this.forceUpgrades = forceUpgrades;
        this.fileCopier = fileCopier;
    }

    /**
     * Copies each configuration file and each folder (paths relative to the previous installation)
     * that exists there, replacing what is here. The manual files are only reported. Forced upgrades
     * are the concern of the upgrader when the server starts, not of the copy.
     */
    public void copyData(List<String> configFiles, List<String> directories, List<String> manualFiles) {
        System.out.println("Copying data from previous installation " + previousInstallation.getAbsolutePath());
        for (String path : configFiles) {
            copyIfPresent(path);
        }
        for (String path : directories) {
            copyIfPresent(path);
        }
        for (String path : manualFiles) {
            if (new File(previousInstallation, path).exists()) {
                System.out.println("Please review " + path + " of the previous installation and merge its changes by hand.");
            }
        }
        System.out.println("Finished copying data from previous installation.");
    }

    private void copyIfPresent(String path) {
        File source = new File(previousInstallation, path);
        if (!source.exists()) {
            return;
        }
        System.out.println("Copying " + path);
        fileCopier.copy(source, new File(path));
    }
}
