/*
 * Creates the shared executors and their coroutine dispatchers lazily and only once, from a
 * UiPerformanceProfile. initialize builds a SchedulerRuntime under a lock using double-checked
 * locking. Every public accessor goes through runtime(), which initializes with bootstrapProfile
 * when nothing else has. After runtime is set, further initialize calls return at once, so a
 * profile passed after any accessor has run is ignored.
 */
package com.ralnotia.app

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Shared background executors and dispatchers, sized by the performance
 * profile and backed by low-priority daemon threads.
 */
object AppTaskSchedulers {
    /**
     * Fallback profile for runtime() when initialize has not been called; replaced by the profile
     * actually chosen.
     */
    @Volatile
    private var bootstrapProfile: UiPerformanceProfile = UiPerformanceProfile.normalProfile(false, false)

    @JvmStatic
    fun performanceProfile(): UiPerformanceProfile = runtime().performanceProfile

    @JvmStatic
    fun browseComputeDispatcher(): CoroutineDispatcher = runtime().browseDispatcher

    @JvmStatic
    fun assetIoDispatcher(): CoroutineDispatcher = runtime().assetDispatcher

    @JvmStatic
    fun assetIoExecutor(): ExecutorService = runtime().assetExecutor

    @JvmStatic
    fun startupDispatcher(): CoroutineDispatcher = runtime().startupDispatcher

    @JvmStatic
    fun adapterDiffExecutor(): ExecutorService = runtime().diffExecutor

    @JvmStatic
    fun initialize(profile: UiPerformanceProfile?) {
        // Lock-free fast path: a volatile read of runtime.
        if (runtime != null) return
        synchronized(lock) {
            // Re-checked under the lock because another thread may have built runtime since the
            // first check.
            if (runtime != null) return
            val selectedProfile = profile ?: bootstrapProfile
            val browseExecutor = newFixedPool(selectedProfile.browseComputeParallelism, "RalnoTia-Browse")
            val assetExecutor = newFixedPool(selectedProfile.assetIoParallelism, "RalnoTia-Assets")
            // One thread, so startup tasks run one at a time in submission order.
            val startupExecutor = newFixedPool(1, "RalnoTia-Startup")
            // Not built by newFixedPool, so its single thread has no keep-alive timeout once
            // started.
            val diffExecutor = Executors.newSingleThreadExecutor(namedThreadFactory("RalnoTia-AdapterDiff"))
            // Assigned only after every executor exists, so lock-free readers never see a partly
            // built runtime.
            runtime = SchedulerRuntime(
                performanceProfile = selectedProfile,
                browseExecutor = browseExecutor,
                assetExecutor = assetExecutor,
                startupExecutor = startupExecutor,
                diffExecutor = diffExecutor,
                browseDispatcher = browseExecutor.asCoroutineDispatcher(),
                assetDispatcher = assetExecutor.asCoroutineDispatcher(),
                startupDispatcher = startupExecutor.asCoroutineDispatcher()
            )
            bootstrapProfile = selectedProfile
        }
    }

    private fun runtime(): SchedulerRuntime {
        runtime?.let { return it }
        initialize(bootstrapProfile)
        // Throws IllegalStateException with this message if runtime is still null.
        return checkNotNull(runtime) { "AppTaskSchedulers failed to initialize" }
    }

    private fun newFixedPool(size: Int, prefix: String): ThreadPoolExecutor {
        // The cast exposes the ThreadPoolExecutor setters. With core timeout allowed, idle threads
        // exit after 15 seconds, so the pool can shrink to zero and start threads again on the
        // next task.
        return (Executors.newFixedThreadPool(size, namedThreadFactory(prefix)) as ThreadPoolExecutor).apply {
            setKeepAliveTime(15L, TimeUnit.SECONDS)
            allowCoreThreadTimeOut(true)
        }
    }

    private fun namedThreadFactory(prefix: String): ThreadFactory {
        // Each factory numbers its own threads from 1, e.g. "RalnoTia-Assets-1", "RalnoTia-Assets-2".
        val counter = AtomicInteger(1)
        return ThreadFactory { runnable ->
            Thread(runnable, "$prefix-${counter.getAndIncrement()}").apply {
                isDaemon = true
                // NORM_PRIORITY is 5, so these threads run at priority 4.
                priority = Thread.NORM_PRIORITY - 1
                // Exceptions escaping a task on these threads are logged instead of reaching the
                // default handler.
                uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, error ->
                    Log.e("RalnoTia.Schedulers", "Uncaught on ${thread.name}", error)
                }
            }
        }
    }

    private data class SchedulerRuntime(
        val performanceProfile: UiPerformanceProfile,
        val browseExecutor: ExecutorService,
        val assetExecutor: ExecutorService,
        val startupExecutor: ExecutorService,
        val diffExecutor: ExecutorService,
        val browseDispatcher: CoroutineDispatcher,
        val assetDispatcher: CoroutineDispatcher,
        val startupDispatcher: CoroutineDispatcher,
    )

    private val lock = Any()
    @Volatile
    private var runtime: SchedulerRuntime? = null
}
