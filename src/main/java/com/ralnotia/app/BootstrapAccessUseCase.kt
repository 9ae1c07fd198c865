/*
 * Suspends on the subscription manager runtime's awaitBootstrapAccess and returns its DeviceState.
 */
package com.ralnotia.app

class BootstrapAccessUseCase(
    private val subscriptionManager: SubscriptionManager
) {
    suspend fun awaitBootstrapAccess(): SubscriptionManager.DeviceState =
        subscriptionManager.runtime().awaitBootstrapAccess()
}
