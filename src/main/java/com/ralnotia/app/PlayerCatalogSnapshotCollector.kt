/*
 * Passes each channel catalog snapshot from a flow to the view model's reducer as a CatalogUpdated
 * action.
 */
package com.ralnotia.app

import kotlinx.coroutines.flow.FlowCollector

internal class PlayerCatalogSnapshotCollector(private val viewModel: PlayerScreenViewModel) :
    FlowCollector<ChannelCatalogSnapshot> {
    override suspend fun emit(value: ChannelCatalogSnapshot) {
        viewModel.dispatchReducer(PlayerScreenViewModel.PlayerAction.CatalogUpdated(value))
    }
}
