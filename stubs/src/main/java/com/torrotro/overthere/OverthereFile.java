/*
 * Stand-in for the maker's remote-file abstraction, which cannot be had here: a named file whose
 * content can be read.
 */
package com.torrotro.overthere;

import java.io.InputStream;

public interface OverthereFile {
    String getName();

    String getPath();

    InputStream getInputStream();
}
