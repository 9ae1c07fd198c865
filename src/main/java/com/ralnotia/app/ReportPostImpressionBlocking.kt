/*
 * Passes the nullable source to the runtime owner's impression report, synchronously on the
 * caller's thread.
 */
package com.ralnotia.app

internal class ReportPostImpressionBlocking(
    private val runtime: SubscriptionManagerRuntime,
    private val source: String?,
) {
    operator fun invoke() {
        runtime.owner.reportPostImpressionBlocking(source)
    }
}
