/*
 * Wraps three JDK calls as plain functions: a ClassValue lookup, a new incomplete
 * CompletableFuture, and a new StampedLock.
 */
package kotlinx.coroutines.future

import java.util.concurrent.CompletableFuture
import java.util.concurrent.locks.StampedLock

fun getCachedValue(valueCache: ClassValue<*>, type: Class<*>): Any? {
    // ClassValue computes and caches the value for each class on first get.
    return valueCache.get(type)
}

fun createCompletableFuture(): CompletableFuture<Any> {
    return CompletableFuture()
}

fun createStampedLock(): StampedLock {
    return StampedLock()
}
