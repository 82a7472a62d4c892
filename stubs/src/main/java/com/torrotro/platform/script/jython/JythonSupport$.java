/*
 * Stand-in for the maker's Jython support object, which cannot be had here: holds the one writer
 * that all scripts print to, each thread's output going to the writer that thread registered.
 */
package com.torrotro.platform.script.jython;

public final class JythonSupport$ {
    public static final JythonSupport$ MODULE$ = new JythonSupport$();

    private final ThreadLocalWriterDecorator outWriterDecorator = new ThreadLocalWriterDecorator();

    private JythonSupport$() {
    }

    public ThreadLocalWriterDecorator outWriterDecorator() {
        return outWriterDecorator;
    }
}
