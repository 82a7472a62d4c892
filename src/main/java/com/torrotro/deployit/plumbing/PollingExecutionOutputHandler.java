package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.overthere.OverthereExecutionOutputHandler;

import java.io.Closeable;
import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers characters and lines from command output and passes them to a callback on a fixed
 * schedule and again on close.
 */
public class PollingExecutionOutputHandler implements OverthereExecutionOutputHandler, Closeable {
    private final Function<String, Object> onFlushCallback;
    private final boolean resetBufferOnFlush;
    private final StringBuilder buffer;
    private final ScheduledFuture<?> cancelHandle;

    protected PollingExecutionOutputHandler(ScheduledExecutorService scheduledExecutorService, Function<String, Object> onFlushCallback,
                                            boolean resetBufferOnFlush, long initialDelay, long delay) {
        this.onFlushCallback = onFlushCallback;
        this.resetBufferOnFlush = resetBufferOnFlush;
        this.buffer = new StringBuilder();

        Runnable flushTimerTask = new TimerTask() {
            @Override
            public void run() {
                flush();
            }
        };

        // Runs at a fixed rate in milliseconds; the returned handle is what close uses to stop it.
        cancelHandle = scheduledExecutorService.scheduleAtFixedRate(flushTimerTask, initialDelay, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized so a scheduled flush and the final flush from close cannot run at the same
     * time.
     */
    public synchronized void flush() {
        String output;
        // The buffer is read and cleared under its own lock, and the callback runs after that lock
        // is released, so writers are not blocked while it runs.
        synchronized (buffer) {
            output = buffer.toString();

            // Remove the buffer content to avoid sending the data twice.
            if (resetBufferOnFlush && buffer.length() > 0) {
                buffer.setLength(0);
            }
        }

        // Whitespace-only output is never handed to the callback; without a reset it stays in the
        // buffer.
        if (!Strings.isBlank(output)) {
            logger.debug("Flushing buffered content to callback:\n{}", output);
            onFlushCallback.apply(output);
        }
    }

    @Override
    public void handleChar(final char c) {
        synchronized (buffer) {
            buffer.append(c);
        }
    }

    @Override
    public void handleLine(final String line) {
        synchronized (buffer) {
            buffer.append(line);
        }
    }

    /**
     * Cancels the background polling thread and flushes the remaining buffer content.
     */
    @Override
    public void close() throws IOException {
        logger.debug("Shutdown polling timer thread");

        // Cancels the schedule and may interrupt a flush that is already running; the flush below
        // then sends whatever remains.
        cancelHandle.cancel(true);

        logger.debug("Flushing content still present in buffer...");
        flush();
    }

    // --- Static

    private static final Logger logger = LoggerFactory.getLogger(PollingExecutionOutputHandler.class);

    /**
     * Creates a handler that polls the handler (using a timer running in a separate thread) every {@code delay}
     * milliseconds, including the given {@code initialDelay} (milliseconds).
     *
     * @param scheduledExecutorService the scheduled executor service
     * @param onFlushCallback      the function to call when the output should be flushed
     * @param resetBufferOnFlush   if {@code true}, reset the buffer to being empty after flushing; otherwise keep its current content for next flush.
     * @param initialDelay         the initial delay before the flush timer should start flushing
     * @param delay                the delay between each flush
     * @return the handler
     */
    public static PollingExecutionOutputHandler pollingHandler(ScheduledExecutorService scheduledExecutorService, Function<String, Object> onFlushCallback,
                                                               boolean resetBufferOnFlush, long initialDelay, long delay) {
        return new PollingExecutionOutputHandler(scheduledExecutorService, onFlushCallback, resetBufferOnFlush, initialDelay, delay);
    }
}
