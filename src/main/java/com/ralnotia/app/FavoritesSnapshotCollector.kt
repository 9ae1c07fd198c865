/*
 * Wraps each favorites snapshot in a FavoritesUpdated action and passes it to the model's
 * dispatchReducer.
 */
package com.ralnotia.app

import kotlinx.coroutines.flow.FlowCollector

internal class FavoritesSnapshotCollector(
    private val model: MainScreenViewModel,
) : FlowCollector<FavoritesSnapshot> {
    override suspend fun emit(value: FavoritesSnapshot) {
        model.dispatchReducer(MainScreenViewModel.MainAction.FavoritesUpdated(value))
    }
}
