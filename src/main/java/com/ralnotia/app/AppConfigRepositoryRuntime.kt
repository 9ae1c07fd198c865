/*
 * Loads the app config on background coroutines on behalf of AppConfigRepository, which keeps the
 * snapshot, pending initialize callbacks and listeners. initialize queues the callback and
 * launches a load only when markInitializeScheduled returns true. Both initialize and refresh run
 * through awaitLoad, which merges concurrent loads, does the blocking load on the IO dispatcher
 * and switches to the main dispatcher to report back.
 */
package com.ralnotia.app

import android.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AppConfigRepositoryRuntime(
    private val owner: AppConfigRepository,
) {
    private val singleFlight = CoroutineSingleFlight<String, AppConfigRepository.LoadOutcome>()

    /**
     * Asks for a full load without notifying listeners, and throws if the outcome holds no
     * snapshot.
     */
    suspend fun awaitInitialized(): AppConfigSnapshot =
        awaitLoad(
            allowNotModified = false,
            notifyListeners = false,
        ).snapshot ?: error("App config snapshot is null after initialization")

    /**
     * A non-forced refresh accepts a not-modified answer, while force=true requests a full load.
     */
    suspend fun awaitRefresh(force: Boolean = false): AppConfigSnapshot =
        awaitLoad(
            allowNotModified = !force,
            notifyListeners = true,
        ).snapshot ?: error("App config snapshot is null after refresh")

    fun initialize(callback: AppConfigRepository.InitializeCallback) {
        if (owner.tryDispatchInitializedCallback(callback)) return
        owner.enqueueInitializeCallback(callback)
        // The callback is queued before this check, so a later caller waits on the already
        // scheduled load instead of launching another.
        if (!owner.markInitializeScheduled()) return

        AppDataScope.scope().launch {
            var result: AppConfig? = null
            var error: Exception? = null
            try {
                result = awaitInitialized().readOnlyConfig()
            } catch (e: Exception) {
                error = e
                Log.w(TAG, "Failed to initialize remote app config", e)
            }
            // A failure is logged and handed over as error rather than escaping the coroutine.
            withContext(AppDataScope.mainDispatcher()) {
                owner.finishInitialize(result, error)
            }
        }
    }

    fun refresh(force: Boolean = false) {
        // Refreshing is a no-op until a first snapshot exists.
        if (owner.getSnapshot() == null) return
        AppDataScope.scope().launch {
            try {
                awaitRefresh(force)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to refresh remote app config", e)
            }
        }
    }

    // Concurrent callers with the same not-modified flag share a single in-flight load keyed by
    // FLIGHT_KEY and that flag, so a forced load never joins one that accepts not-modified.
    private suspend fun awaitLoad(
        allowNotModified: Boolean,
        notifyListeners: Boolean,
    ): AppConfigRepository.LoadOutcome {
        // Keys are "app-config/fetch|false" for initialization and forced refresh, which can share
        // one flight, and "app-config/fetch|true" for a plain refresh.
        val outcome = singleFlight.run(AppDataScope.scope(), "$FLIGHT_KEY|$allowNotModified") {
            withContext(AppDataScope.ioDispatcher()) {
                owner.loadConfigBlocking(allowNotModified)
            }
        }
        // Each caller that asks for it notifies, also one that joined a silent initialization
        // flight.
        if (notifyListeners && outcome.changed) {
            withContext(AppDataScope.mainDispatcher()) {
                owner.notifyListenersInternal()
            }
        }
        return outcome
    }

    private companion object {
        const val TAG = "RalnoTia.AppConfigRuntime"
        const val FLIGHT_KEY = "app-config/fetch"
    }
}
