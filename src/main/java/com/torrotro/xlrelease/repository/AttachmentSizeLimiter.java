/*
 * Wraps an upload stream and adds every byte that passes through read or skip to bytesRead; count
 * throws as soon as that running total goes over the limit, so the caller gets an IOException
 * partway through reading.
 */
package com.torrotro.xlrelease.repository;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content of an uploaded file, read up to a maximum size: reading further fails with an
 * IOException instead of taking the file in full.
 */
public class AttachmentSizeLimiter extends FilterInputStream {
    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;

    private final long maxSizeInMegabytes;
    private long bytesRead;

    public AttachmentSizeLimiter(long maxSizeInMegabytes, InputStream in) {
        super(in);
        this.maxSizeInMegabytes = maxSizeInMegabytes;
    }

    @Override
    public int read() throws IOException {
        int read = super.read();
        // A result of -1 marks the end of the stream, so it is not counted.
        if (read >= 0) {
            count(1);
        }
        return read;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        if (read > 0) {
            count(read);
        }
        return read;
    }

    @Override
    public long skip(long length) throws IOException {
        long skipped = super.skip(length);
        // Skipped bytes count against the limit too, so skipping cannot get past it.
        count(skipped);
        return skipped;
    }

    private void count(long bytes) throws IOException {
        bytesRead += bytes;
        // Only a total strictly above the limit fails: with a maximum of 2 MB, reading 2,097,152
        // bytes passes and byte 2,097,153 throws; a maximum of 0 rejects the first byte.
        if (bytesRead > maxSizeInMegabytes * BYTES_PER_MEGABYTE) {
            throw new IOException(String.format("The file is larger than the maximum of %d MB", maxSizeInMegabytes));
        }
    }
}
