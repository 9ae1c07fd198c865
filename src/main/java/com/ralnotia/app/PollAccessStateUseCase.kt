/*
 * Suspends until the subscription manager's runtime returns the device state for the given
 * request.
 */
package com.ralnotia.app

class PollAccessStateUseCase(
    private val subscriptionManager: SubscriptionManager
) {
    suspend fun awaitDeviceState(request: DeviceStateRequest): SubscriptionManager.DeviceState {
        return subscriptionManager.runtime().awaitDeviceState(request)
    }
}
