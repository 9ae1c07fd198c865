/*
 * Runs the blocking analytics sync inside withContext on AppDataScope's IO dispatcher, so callers
 * suspend rather than block their own thread.
 */
package com.ralnotia.app

import kotlinx.coroutines.withContext

internal class SyncAnalyticsSuspend(
    private val runtime: SubscriptionManagerRuntime,
    private val summary: SubscriptionManager.AnalyticsSummary,
) {
    suspend operator fun invoke() = withContext(AppDataScope.ioDispatcher()) {
        SyncAnalyticsBlocking(runtime, summary).invoke()
    }
}
