/*
 * Writer placed between command output and a target Writer. It scrubs sensitive values from
 * multi-character writes and passes each write on to the registered output handlers, either as a
 * single char or as a line. close() closes the Closeable handlers before it closes the target.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.overthere.OverthereExecutionOutputHandler;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionOutputWriter extends Writer {
    private static final Logger logger = LoggerFactory.getLogger(ExecutionOutputWriter.class);

    private final SensitiveValueScrubber scrubber;
    protected Writer out;
    protected OverthereExecutionOutputHandler[] outputHandlers;

    public ExecutionOutputWriter(
            final SensitiveValueScrubber scrubber, Writer out,
            OverthereExecutionOutputHandler... outputHandlers) {
        // Passing out to super makes it the lock object that the Writer base class synchronizes
        // on.
        super(out);
        this.scrubber = scrubber;
        this.out = out;
        this.outputHandlers = outputHandlers;
    }

    @Override
    public void write(final char[] cbuf, final int off, final int len)
            throws IOException {
        // A one-character write goes to out and to handleChar unchanged. A write of any other
        // length is scrubbed first, and the scrubbed text is what both out and handleLine receive.
        if (len == 1) {
            out.write(cbuf, off, len);
            notifyChar(cbuf[off]);
        } else {
            String line = String.valueOf(cbuf, off, len);
            String cleanLine = scrubber.scrubValues(line);
            out.write(cleanLine);
            notifyLine(cleanLine);
        }
    }

    private void notifyChar(final char c) {
        for (OverthereExecutionOutputHandler outputHandler : outputHandlers) {
            outputHandler.handleChar(c);
        }
    }

    protected void notifyLine(final String line) {
        for (OverthereExecutionOutputHandler outputHandler : outputHandlers) {
            outputHandler.handleLine(line);
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Handlers finish their own closing work while out is still open; for example,
        // PollingExecutionOutputHandler does a final flush of its buffer when it is closed.
        closeHandlers(); // close handlers first.
        out.close();
    }

    protected void closeHandlers() throws IOException {
        logger.debug("Closing {} output handlers", outputHandlers.length);
        for (OverthereExecutionOutputHandler outputHandler : outputHandlers) {
            if (outputHandler instanceof Closeable) {
                ((Closeable) outputHandler).close();
            }
        }
    }

    @Override
    public String toString() {
        return out.toString();
    }

    public Writer getWriter() {
        return out;
    }
}
