/*
 * Merges concurrent calls for one key into a single run. The first caller runs the task on its own
 * thread, and later callers block on it and share its result or exception. The entry is removed
 * afterwards, so nothing is cached.
 */
package com.ralnotia.app;

import java.util.concurrent.ConcurrentHashMap;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

final class SingleFlight<K, V> {

    private final ConcurrentHashMap<K, FutureTask<V>> inflight = new ConcurrentHashMap<>();

    V run(K key, Callable<V> callable) throws Exception {
        FutureTask<V> task = new FutureTask<>(callable);
        // putIfAbsent is atomic, so exactly one caller per key becomes the runner.
        FutureTask<V> existing = inflight.putIfAbsent(key, task);
        FutureTask<V> runningTask = existing != null ? existing : task;
        if (existing == null) {
            runningTask.run();
        }
        try {
            return runningTask.get();
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            // Rethrows the callable's own exception; an Error is wrapped in RuntimeException.
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new RuntimeException(cause);
        } finally {
            if (existing == null) {
                // The two-argument remove drops only this task's entry.
                inflight.remove(key, runningTask);
            }
        }
    }
}
