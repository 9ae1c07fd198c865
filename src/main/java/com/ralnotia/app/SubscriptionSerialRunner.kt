package com.ralnotia.app

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coroutine-friendly serialized execution gate.
 *
 * Ensures only one suspend block runs at a time.
 */
class SubscriptionSerialRunner {
    private val lock: Mutex = Mutex()

    /**
     * Mutex is not reentrant, so calling run inside block suspends forever.
     */
    suspend fun <T> run(block: suspend () -> T): T = lock.withLock { block() }
}
