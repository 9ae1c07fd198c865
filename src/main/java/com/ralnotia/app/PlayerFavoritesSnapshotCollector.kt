/*
 * Passes each favorites snapshot from a flow to the view model's reducer as a FavoritesUpdated
 * action.
 */
package com.ralnotia.app

import kotlinx.coroutines.flow.FlowCollector

internal class PlayerFavoritesSnapshotCollector(private val viewModel: PlayerScreenViewModel) :
    FlowCollector<FavoritesSnapshot> {
    override suspend fun emit(value: FavoritesSnapshot) {
        viewModel.dispatchReducer(PlayerScreenViewModel.PlayerAction.FavoritesUpdated(value))
    }
}
