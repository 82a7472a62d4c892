/*
 * Builds lines of script output one character at a time and hands each finished line to the chosen
 * logger method.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.overthere.OverthereExecutionOutputHandler;

import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Sends each line of a script's output to a logger, at INFO or DEBUG level.
 */
public class OutputHandler implements OverthereExecutionOutputHandler {
    private final Consumer<String> log;
    private final StringBuilder line = new StringBuilder();

    private OutputHandler(Consumer<String> log) {
        this.log = log;
    }

    public static OutputHandler info(Logger logger) {
        return new OutputHandler(logger::info);
    }

    public static OutputHandler debug(Logger logger) {
        return new OutputHandler(logger::debug);
    }

    @Override
    public synchronized void handleChar(char c) {
        // A line is logged only when '\n' arrives, and '\r' is dropped, so "\r\n" endings give one
        // line. Text after the last newline stays buffered and unlogged.
        if (c == '\n') {
            log.accept(line.toString());
            line.setLength(0);
        } else if (c != '\r') {
            line.append(c);
        }
    }

    @Override
    public synchronized void handleLine(String text) {
        // Adds no newline of its own: a line passed without one is logged only once a later '\n'
        // arrives.
        text.chars().forEach(c -> handleChar((char) c));
    }
}
