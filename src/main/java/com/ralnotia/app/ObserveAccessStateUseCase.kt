/*
 * Returns the subscription manager's observe StateFlow directly; collectors first receive its
 * current value.
 */
package com.ralnotia.app

import kotlinx.coroutines.flow.StateFlow

class ObserveAccessStateUseCase(
    private val subscriptionManager: SubscriptionManager,
) {
    operator fun invoke(): StateFlow<SubscriptionStateSnapshot> = subscriptionManager.observe()
}
