/*
 * Hands one analytics summary to the runtime owner's snapshot sync, synchronously on the caller's
 * thread.
 */
package com.ralnotia.app

internal class SyncAnalyticsBlocking(
    private val runtime: SubscriptionManagerRuntime,
    private val summary: SubscriptionManager.AnalyticsSummary,
) {
    operator fun invoke() {
        runtime.owner.syncAnalyticsSnapshotBlocking(summary)
    }
}
