/*
 * Stand-in for the maker's work directory, which cannot be had here.
 */
package com.torrotro.deployit.repository;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A temporary working directory on the local disk, for files a request or a job handles (uploads, downloads,
 * attachments being copied).
 */
public class WorkDir {
    private final File directory;

    public WorkDir(File directory) {
        this.directory = directory;
    }

    /** A new, empty directory in the system's temporary folder, whose name starts with the prefix. */
    public static WorkDir create(String prefix) {
        try {
            return new WorkDir(Files.createTempDirectory(prefix == null || prefix.isEmpty() ? "work" : prefix).toFile());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create a work directory", e);
        }
    }

    public String getPath() {
        return directory.getPath();
    }

    /** Removes the directory with everything in it; a directory already gone is left alone. */
    public void delete() {
        Path root = directory.toPath();
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot delete work directory " + root, e);
        }
    }
}
