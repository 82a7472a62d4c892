/*
 * Wraps a scheduled executor held in a volatile field: start() puts a fresh daemon-thread pool
 * there, and stop() shuts it down at once and clears the field. Every schedule, submit, invoke and
 * execute call goes through active(), which reads the field once and throws
 * RejectedExecutionException when there is no pool or it is shut down. The interface's own
 * shutdown methods act only on the current pool and do not clear the field. After shutdown() the
 * wrapper reports itself inactive, and a later start() builds a new pool. start and stop are
 * synchronized with each other; the other methods rely on one volatile read into a local.
 */
package com.torrotro.xlrelease.scheduler;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A scheduled executor that can be stopped and started again (the server stops its background work
 * when it goes to standby and starts it when it becomes active). Work submitted while it is stopped
 * is rejected.
 */
public class RestartableScheduledExecutorService implements ScheduledExecutorService {
    private final String name;
    private final int poolSize;
    /**
     * Lives as long as this wrapper, not each pool, so a restarted pool keeps counting and its
     * threads never reuse the names of an earlier pool's threads.
     */
    private final AtomicInteger threadNumber = new AtomicInteger();
    /**
     * Null before the first start and after stop. Readers copy it into a local so that a
     * concurrent stop cannot null it between the check and the call.
     */
    private volatile ScheduledExecutorService delegate;

    public RestartableScheduledExecutorService(String name, int poolSize) {
        this.name = name;
        this.poolSize = poolSize;
    }

    /** Starts a new pool of threads; does nothing when already active. */
    public synchronized void start() {
        // Also true after shutdown() on the interface, because isActive checks isShutdown: the old
        // pool is replaced rather than reused.
        if (!isActive()) {
            ThreadFactory threadFactory = runnable -> {
                Thread thread = new Thread(runnable, name + "-" + threadNumber.incrementAndGet());
                // Daemon threads do not keep the JVM alive when only this pool's work remains.
                thread.setDaemon(true);
                return thread;
            };
            delegate = Executors.newScheduledThreadPool(poolSize, threadFactory);
        }
    }

    /** Stops the pool: running work is interrupted, waiting work is dropped. */
    public synchronized void stop() {
        if (delegate != null) {
            // Running work is interrupted. The list of waiting tasks that shutdownNow returns is
            // ignored, so that work is lost.
            delegate.shutdownNow();
            // Cleared without waiting for the interrupted threads. isTerminated and
            // awaitTermination therefore return true at once, even while old work may still be
            // finishing.
            delegate = null;
        }
    }

    public boolean isActive() {
        ScheduledExecutorService current = delegate;
        return current != null && !current.isShutdown();
    }

    private ScheduledExecutorService active() {
        ScheduledExecutorService current = delegate;
        if (current == null || current.isShutdown()) {
            throw new RejectedExecutionException("Executor '" + name + "' is not active");
        }
        return current;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return active().schedule(command, delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return active().schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return active().scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return active().scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
        ScheduledExecutorService current = delegate;
        if (current != null) {
            current.shutdown();
        }
    }

    @Override
    public List<Runnable> shutdownNow() {
        ScheduledExecutorService current = delegate;
        // Returns an empty list when never started or already stopped.
        return current == null ? List.of() : current.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        // True before the first start, after stop, and after shutdown() on the current pool.
        return !isActive();
    }

    @Override
    public boolean isTerminated() {
        ScheduledExecutorService current = delegate;
        // A missing pool counts as terminated.
        return current == null || current.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        ScheduledExecutorService current = delegate;
        return current == null || current.awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return active().submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return active().submit(task, result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return active().submit(task);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return active().invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        return active().invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return active().invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return active().invokeAny(tasks, timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        active().execute(command);
    }
}
