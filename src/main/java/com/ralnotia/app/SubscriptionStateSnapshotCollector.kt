/*
 * Passes each subscription state snapshot from a flow to the view model's reducer as an
 * AdminSnapshotUpdated action.
 */
package com.ralnotia.app

import kotlinx.coroutines.flow.FlowCollector

internal class SubscriptionStateSnapshotCollector(private val viewModel: PlayerScreenViewModel) :
    FlowCollector<SubscriptionStateSnapshot> {
    override suspend fun emit(value: SubscriptionStateSnapshot) {
        viewModel.dispatchReducer(PlayerScreenViewModel.PlayerAction.AdminSnapshotUpdated(value))
    }
}
