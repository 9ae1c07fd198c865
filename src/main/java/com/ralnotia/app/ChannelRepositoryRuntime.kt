/*
 * Loads the channel catalog for the owning repository. The suspend entry points and the
 * fire-and-forget wrappers all go through awaitLoad. awaitLoad runs the owner's blocking load on
 * the IO dispatcher, keyed by request context and whether a not-modified answer is allowed.
 * initialize queues each callback and launches a load only when the owner reports it newly
 * scheduled. It then passes the snapshot or error back to the owner on the main dispatcher.
 */
package com.ralnotia.app

import android.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChannelRepositoryRuntime(
    private val owner: ChannelRepository,
) {

    private val singleFlight = CoroutineSingleFlight<String, ChannelRepository.LoadOutcome>()

    /**
     * Initialization never accepts a not-modified answer and never notifies listeners by itself.
     */
    suspend fun awaitInitialized(requestContext: CatalogRequestContext? = null): ChannelCatalogSnapshot {
        return awaitLoad(
            requestContext = requestContext,
            allowNotModified = false,
            notifyListeners = false,
        ).snapshot
    }

    /**
     * force=true becomes allowNotModified=false, so a forced refresh demands a full load.
     */
    suspend fun awaitRefresh(force: Boolean = false, requestContext: CatalogRequestContext? = null): ChannelCatalogSnapshot {
        return awaitLoad(
            requestContext = requestContext,
            allowNotModified = force.not(),
            notifyListeners = true,
        ).snapshot
    }

    fun initialize(callback: ChannelRepository.InitializeCallback) {
        // If the owner handles the callback at once, nothing is queued or launched.
        if (owner.tryDispatchInitializedCallback(callback)) {
            return
        }
        owner.enqueueInitializeCallback(callback)
        // The callback is queued first. Only the caller that marks initialization scheduled
        // launches the load, and later callers just wait in the queue.
        if (owner.markInitializeScheduled().not()) {
            return
        }
        AppDataScope.scope().launch {
            var snapshot: ChannelCatalogSnapshot? = null
            // Exactly one of snapshot or error ends up non-null, because a failure is caught
            // rather than rethrown.
            var error: Exception? = null
            try {
                snapshot = awaitInitialized()
            } catch (e: Exception) {
                error = e
                Log.e(TAG, "Failed to initialize channel catalog", e)
            }
            withContext(AppDataScope.mainDispatcher()) {
                owner.finishInitialize(snapshot, error)
            }
        }
    }

    @JvmOverloads
    fun refresh(force: Boolean = false, requestContext: CatalogRequestContext? = null) {
        AppDataScope.scope().launch {
            try {
                // Failures are only logged, and the caller of refresh gets no result.
                awaitRefresh(force = force, requestContext = requestContext)
            } catch (error: Exception) {
                Log.w(TAG, "Failed to refresh channel catalog", error)
            }
        }
    }

    private suspend fun awaitLoad(
        requestContext: CatalogRequestContext?,
        allowNotModified: Boolean,
        notifyListeners: Boolean,
    ): ChannelRepository.LoadOutcome {
        val flightKey = owner.buildFlightKey(
            requestContext,
            allowNotModified,
        )

        // Concurrent calls with the same flight key share this one load.
        val loadResult = singleFlight.run(scope = AppDataScope.scope(), key = flightKey) {
            withContext(AppDataScope.ioDispatcher()) {
                owner.loadCatalogBlocking(
                    requestContext,
                    allowNotModified,
                )
            }
        }
        // Listeners hear only about changed loads, and only on the main dispatcher. Each caller
        // that asks for it notifies, also one that joined a silent initialization flight.
        if (notifyListeners && loadResult.changed) {
            withContext(AppDataScope.mainDispatcher()) {
                owner.notifyListenersInternal()
            }
        }
        return loadResult
    }

    companion object {
        private const val TAG = "RalnoTia.ChannelRepoRt"
    }
}
