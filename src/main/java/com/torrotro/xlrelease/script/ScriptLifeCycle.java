/*
 * Tracks script executions by id, so that an abort can interrupt the thread running a script or
 * stop it before it starts. Each id goes through register, then start, then end. It may be reset
 * back to registered after end for another run, and it may be unregistered while registered or
 * done. Every out-of-order call fails checkState with IllegalStateException. All public methods
 * synchronize on the instance, which guards the map and each State. An abort on a started
 * execution interrupts its recorded thread. Otherwise the request is remembered, and the next
 * start or reset throws InterruptedException.
 */
package com.torrotro.xlrelease.script;

import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkState;

@Component
public class ScriptLifeCycle {
    private static final Logger logger = LoggerFactory.getLogger(ScriptLifeCycle.class);
    /**
     * Keyed by executionId; not a concurrent map, so it relies on every public method being
     * synchronized.
     */
    private Map<String, State> executionStates = Maps.newHashMap();

    public synchronized void tryAborting(String executionId) {
        // Aborting an unknown id does nothing.
        if (executionStates.containsKey(executionId)) {
            executionStates.get(executionId).tryInterrupting();
        }
    }

    public synchronized void register(String executionId) {
        logger.trace("REGISTER {}", executionId);
        checkState(executionId != null, "executionId cannot be null");
        // An id can be registered again only after unregister.
        checkState(!executionStates.containsKey(executionId), "Expected executionId: '%s' to be unregistered", executionId);
        executionStates.put(executionId, new State());
    }

    public synchronized void start(String executionId) throws InterruptedException {
        logger.trace("START {}", executionId);
        checkState(executionId != null, "executionId cannot be null");
        checkState(executionStates.containsKey(executionId), "Expected executionId: '%s' to be registered", executionId);
        // begin records the calling thread, so start must run on the thread that executes the
        // script for an abort to interrupt it.
        executionStates.get(executionId).begin(executionId);
    }

    public synchronized void reset(String executionId) throws InterruptedException {
        logger.trace("RESET {}", executionId);
        checkState(executionId != null, "executionId cannot be null");
        checkState(executionStates.containsKey(executionId), "Expected executionId: '%s' to be registered", executionId);
        ScriptState scriptState = executionStates.get(executionId).scriptState;
        // Only DONE actually passes, because State.reset also requires DONE.
        checkState(scriptState == ScriptState.REGISTERED || scriptState == ScriptState.DONE, "Expected executionId: '%s' to be registered or done", executionId);
        executionStates.get(executionId).reset(executionId);
    }

    public synchronized void end(String executionId) {
        logger.trace("END {}", executionId);
        checkState(executionId != null, "executionId cannot be null");
        checkState(executionStates.containsKey(executionId), "Expected executionId: '%s' to be registered", executionId);
        executionStates.get(executionId).end(executionId);
    }

    public synchronized void unregister(String executionId) {
        logger.trace("UNREGISTER {}", executionId);
        checkState(executionId != null, "executionId cannot be null");
        checkState(executionStates.containsKey(executionId), "Expected executionId: '%s' to be registered", executionId);
        ScriptState scriptState = executionStates.get(executionId).scriptState;
        // A started execution cannot be unregistered; it must end first.
        checkState(scriptState == ScriptState.REGISTERED || scriptState == ScriptState.DONE, "Expected executionId: '%s' to be registered or done", executionId);
        executionStates.remove(executionId);
    }

    enum ScriptState {
        REGISTERED, STARTED, DONE
    }

    static class State {
        private ScriptState scriptState = ScriptState.REGISTERED;
        private boolean interruptionRequested = false;
        /**
         * Set in begin and never cleared, but it is only interrupted while STARTED.
         */
        private Thread thread = null;

        public void tryInterrupting() {
            // The flag is set even when the thread is interrupted, so it outlives end. For
            // example: abort during a run, then end, then reset throws InterruptedException.
            interruptionRequested = true;
            if (scriptState == ScriptState.STARTED) {
                thread.interrupt();
            }
        }

        public void begin(String executionId) throws InterruptedException {
            checkState(scriptState == ScriptState.REGISTERED, "Expected executionId: '%s' to be registered", executionId);
            if (interruptionRequested) {
                // The request is consumed and the state stays REGISTERED, so a later start goes
                // ahead.
                interruptionRequested = false;
                throw new InterruptedException();
            }
            scriptState = ScriptState.STARTED;
            thread = Thread.currentThread();
        }

        public void reset(String executionId) throws InterruptedException {
            checkState(scriptState == ScriptState.DONE, "Expected executionId: '%s' to be done", executionId);
            if (interruptionRequested) {
                interruptionRequested = false;
                throw new InterruptedException();
            }
            scriptState = ScriptState.REGISTERED;
        }

        /**
         * Clears the caller's interrupt status. When the caller is the thread recorded at start,
         * this keeps an abort aimed at the script from hitting later work on that thread.
         */
        public void end(String executionId) {
            checkState(scriptState == ScriptState.STARTED, "Expected executionId: '%s' to be started", executionId);
            scriptState = ScriptState.DONE;
            // Clear any interruption left on the current thread
            Thread.interrupted();
        }
    }
}
