package com.ralnotia.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CoroutineSingleFlight<K, V> {
    private val lock = Mutex()
    private val inflight = LinkedHashMap<K, Deferred<V>>()

    suspend fun run(scope: CoroutineScope, key: K, block: suspend () -> V): V {
        val deferred: Deferred<V> = lock.withLock {
            // Callers with the same key share one Deferred. The block runs once in scope, not in
            // any caller's context, so a cancelled caller leaves the work running. It starts even in
            // a cancelled scope, so the Deferred always completes and the entry is removed.
            inflight[key] ?: CompletableDeferred<V>().also { created ->
                inflight[key] = created
                scope.launch(start = CoroutineStart.ATOMIC) {
                    try {
                        created.complete(block())
                    } catch (t: Throwable) {
                        // The failure reaches every caller awaiting this key.
                        created.completeExceptionally(t)
                    } finally {
                        withContext(NonCancellable) {
                            lock.withLock {
                                // The identity check keeps this entry's cleanup from removing a
                                // later flight under the same key.
                                if (inflight[key] === created) {
                                    inflight.remove(key)
                                }
                            }
                        }
                    }
                }
            }
        }
        return deferred.await()
    }
}
