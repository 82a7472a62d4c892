/*
 * Stand-in for the maker's setup file copier, which cannot be had here: copies files and folder
 * trees from a previous installation into the current one.
 */
package com.torrotro.deployit.setup;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class FileCopier {

    /** Copies a file or a whole folder to the target path, replacing what is there. */
    public void copy(File source, File target) {
        try (Stream<Path> walk = Files.walk(source.toPath())) {
            for (Path from : (Iterable<Path>) walk::iterator) {
                Path to = target.toPath().resolve(source.toPath().relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.createDirectories(to.getParent());
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
