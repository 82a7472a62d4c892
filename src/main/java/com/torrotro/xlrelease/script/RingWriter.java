/*
 * A fixed-size character ring. Once capacity is reached, each new character overwrites the oldest
 * one, and toString rebuilds the kept tail in write order.
 */
package com.torrotro.xlrelease.script;

import java.io.Writer;

/**
 * Keeps only the last {@code capacity} characters written; toString gives them in order.
 */
public class RingWriter extends Writer {
    private final char[] buffer;
    private int next;
    private boolean full;

    public RingWriter(int capacity) {
        // A negative capacity becomes zero, which turns every write into a no-op.
        this.buffer = new char[Math.max(capacity, 0)];
    }

    @Override
    public synchronized void write(char[] cbuf, int off, int len) {
        if (buffer.length == 0) {
            return;
        }
        for (int i = off; i < off + len; i++) {
            buffer[next] = cbuf[i];
            next = (next + 1) % buffer.length;
            // full is set the first time the index wraps to 0 and stays true from then on.
            full |= next == 0;
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public synchronized String toString() {
        // When full, the oldest character sits at next. For example, capacity 4 after writing
        // "abcdef" holds efcd with next at 2, giving "cd" + "ef" = "cdef".
        return full ? new String(buffer, next, buffer.length - next) + new String(buffer, 0, next) : new String(buffer, 0, next);
    }
}
