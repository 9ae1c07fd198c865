/*
 * Converts each subscription state snapshot into an AccessStateUpdated action and passes it to the
 * model's dispatchReducer.
 */
package com.ralnotia.app

import kotlinx.coroutines.flow.FlowCollector

internal class SubscriptionStateCollector(
    private val model: MainScreenViewModel,
) : FlowCollector<SubscriptionStateSnapshot> {
    override suspend fun emit(value: SubscriptionStateSnapshot) {
        model.dispatchReducer(MainScreenViewModel.MainAction.AccessStateUpdated(value))
    }
}
