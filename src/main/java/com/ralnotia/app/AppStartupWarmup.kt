/*
 * Runs three one-shot batches of background initialization on AppDataScope's scope, each guarded
 * by its own AtomicBoolean so repeated or concurrent calls start it at most once. The first batch
 * reads preferences into the two volatile cached fields, which hold their defaults until that
 * coroutine has run. The later batches only call getInstance to create singletons early.
 */
package com.ralnotia.app

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

object AppStartupWarmup {
    private val started = AtomicBoolean(false)
    private val postFirstFrameWarmupStarted = AtomicBoolean(false)
    private val postSplashWarmupStarted = AtomicBoolean(false)

    @JvmStatic
    fun start(context: Context) {
        // compareAndSet lets exactly one caller through; every later call, from any thread,
        // returns without launching.
        if (!started.compareAndSet(false, true)) return
        // Only the application context is captured, so the coroutine does not hold the caller's
        // context.
        val appContext = context.applicationContext
        AppDataScope.scope().launch {
            val prefs = appContext.getSharedPreferences("ralnotia", Context.MODE_PRIVATE)
            // Loads the ads preferences file ahead of first use.
            appContext.getSharedPreferences("ralnotia_ads", Context.MODE_PRIVATE)
            // A missing key yields an empty string here.
            cachedInstallationId = prefs.getString("ralnotia.installation.id", "").orEmpty()
            cachedSubscriptionSnapshot = SubscriptionStateSnapshot.fromPreferences(prefs)
            AppLanguageManager.initialize(appContext)
            FavoritesManager.getInstance(appContext).initialize(null)
        }
    }

    @JvmStatic
    @Volatile
    var cachedInstallationId: String = ""

    @JvmStatic
    @Volatile
    var cachedSubscriptionSnapshot: SubscriptionStateSnapshot? = null

    @JvmStatic
    fun dispatchIo(task: Runnable) {
        // Unlike the other methods, no guard applies: each call launches a new coroutine.
        AppDataScope.scope().launch {
            task.run()
        }
    }

    @JvmStatic
    fun startPostFirstFrameWarmup(context: Context) {
        if (!postFirstFrameWarmupStarted.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        AppDataScope.scope().launch {
            AnalyticsManager.getInstance(appContext)
            AdManager.getInstance(appContext)
        }
    }

    @JvmStatic
    fun startPostSplashWarmup(context: Context) {
        if (!postSplashWarmupStarted.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        AppDataScope.scope().launch {
            AppConfigRepository.getInstance(appContext)
            ChannelRepository.getInstance(appContext)
        }
    }
}
