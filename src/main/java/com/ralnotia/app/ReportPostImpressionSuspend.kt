/*
 * Moves the impression report off the calling thread onto AppDataScope's IO dispatcher and
 * suspends until the blocking call returns.
 */
package com.ralnotia.app

import kotlinx.coroutines.withContext

internal class ReportPostImpressionSuspend(
    private val runtime: SubscriptionManagerRuntime,
    private val source: String?,
) {
    suspend operator fun invoke() = withContext(AppDataScope.ioDispatcher()) {
        ReportPostImpressionBlocking(runtime, source).invoke()
    }
}
