/*
 * Stand-in for the maker's stream-backed file, which cannot be had here: a file made of a name and
 * the stream of its content (read once).
 */
package com.torrotro.deployit.io;

import com.torrotro.overthere.OverthereFile;

import java.io.InputStream;

public class StreamWrappingOverthereFile implements OverthereFile {
    private final String name;
    private final InputStream content;

    public StreamWrappingOverthereFile(String name, InputStream content) {
        this.name = name;
        this.content = content;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return name;
    }

    @Override
    public InputStream getInputStream() {
        return content;
    }
}
