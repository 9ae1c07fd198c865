package com.ralnotia.app

import kotlinx.coroutines.flow.FlowCollector

private class FavoritesSnapshotCollector(private val viewModel: PlayerScreenViewModel) :
    FlowCollector<FavoritesSnapshot> {
    override suspend fun emit(value: FavoritesSnapshot) {
        // Each snapshot becomes a FavoritesUpdated action, which also schedules a favorites prune.
        viewModel.dispatchReducer(PlayerScreenViewModel.PlayerAction.FavoritesUpdated(value))
    }
}
