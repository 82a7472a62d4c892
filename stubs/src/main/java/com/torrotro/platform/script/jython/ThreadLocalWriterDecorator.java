/*
 * Stand-in for the maker's Jython output writer, which cannot be had here: a writer that passes
 * everything to the writer registered by the current thread (output with none registered is dropped).
 */
package com.torrotro.platform.script.jython;

import java.io.IOException;
import java.io.Writer;

public class ThreadLocalWriterDecorator extends Writer {
    private final ThreadLocal<Writer> writer = new ThreadLocal<>();

    public void registerWriter(Writer writer) {
        this.writer.set(writer);
    }

    public void removeWriter() {
        writer.remove();
    }

    public Writer getWriter() {
        return writer.get();
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        Writer current = writer.get();
        if (current != null) {
            current.write(cbuf, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        Writer current = writer.get();
        if (current != null) {
            current.flush();
        }
    }

    @Override
    public void close() throws IOException {
        Writer current = writer.get();
        if (current != null) {
            current.close();
        }
    }

    /** What the current thread's writer gives as its text. */
    @Override
    public String toString() {
        Writer current = writer.get();
        return current == null ? "" : current.toString();
    }
}
