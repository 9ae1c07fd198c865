/*
 * Suspends until the subscription manager's runtime has been notified of a payment intent.
 */
package com.ralnotia.app

class RequestPaymentIntentUseCase(
    private val subscriptionManager: SubscriptionManager
) {
    suspend fun awaitNotifyPaymentIntent() {
        subscriptionManager.runtime().awaitNotifyPaymentIntent()
    }
}
