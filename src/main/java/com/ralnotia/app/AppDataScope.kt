/*
 * Lazily creates one process-wide coroutine scope and stores it together with the dispatchers
 * fetched at the same moment. Every accessor goes through scope(), so whichever call comes first
 * builds the runtime record and later calls reuse it.
 */
package com.ralnotia.app

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

object AppDataScope {
    private data class AppRuntimeScope(
        val scope: CoroutineScope,
        val startupDispatcher: CoroutineDispatcher,
        val ioDispatcher: CoroutineDispatcher,
        val mainDispatcher: MainCoroutineDispatcher
    )

    /**
     * Volatile so the unlocked read in scope() sees a record fully built and published by another
     * thread.
     */
    @Volatile
    private var runtimeScope: AppRuntimeScope? = null

    @JvmStatic
    fun initialize() {
        scope()
    }

    @JvmStatic
    fun scope(): CoroutineScope {
        runtimeScope?.let { return it.scope }

        return synchronized(this) {
            // Second check under the lock: a thread that lost the race returns the scope the
            // winner built instead of creating a second one.
            runtimeScope?.scope?.let { return@synchronized it }

            val dispatcher = AppTaskSchedulers.startupDispatcher()
            // SupervisorJob keeps one failed child from cancelling the scope and its sibling
            // tasks.
            val scope = CoroutineScope(SupervisorJob() + dispatcher)
            AppRuntimeScope(
                scope = scope,
                startupDispatcher = dispatcher,
                ioDispatcher = AppTaskSchedulers.assetIoDispatcher(),
                mainDispatcher = Dispatchers.Main.immediate
            ).also { runtimeScope = it }.scope
        }
    }

    private fun runtime(): AppRuntimeScope = runtimeScope ?: scope().let { runtimeScope }
        ?: error("AppDataScope failed to initialize")

    @JvmStatic
    fun startupDispatcher(): CoroutineDispatcher = runtime().startupDispatcher

    @JvmStatic
    fun ioDispatcher(): CoroutineDispatcher = runtime().ioDispatcher

    @JvmStatic
    fun mainDispatcher(): MainCoroutineDispatcher = runtime().mainDispatcher

    /**
     * The task runs as a new child of the shared scope; the returned Job lets callers cancel or
     * join it.
     */
    @JvmStatic
    fun dispatch(task: Runnable): Job = scope().launch { task.run() }
}
