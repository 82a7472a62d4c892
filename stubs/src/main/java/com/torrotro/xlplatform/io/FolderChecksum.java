/*
 * Stand-in for the maker's platform folder utility, which cannot be had here: only the sorted
 * listing of the regular files under a folder.
 */
package com.torrotro.xlplatform.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import scala.collection.immutable.Seq;
import scala.jdk.javaapi.CollectionConverters;

public final class FolderChecksum {
    private FolderChecksum() {
    }

    /** All regular files under the folder, recursively, sorted by path; empty when it is missing. */
    public static Seq<File> listAllFilesSorted(File folder) {
        if (!folder.isDirectory()) {
            return CollectionConverters.asScala(List.<File>of()).toList();
        }
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            List<File> files = walk.filter(Files::isRegularFile).sorted().map(Path::toFile).toList();
            return CollectionConverters.asScala(files).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
