/*
 * Applies each collected player action to the view model's reducer state. When the state changes,
 * the new state goes to the search draft flow, then saved state, then UI state. Catalog, favorites
 * and config actions also queue a favorites prune on the given scope.
 */
package com.ralnotia.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ReducerActionCollector(
    private val viewModel: PlayerScreenViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<PlayerScreenViewModel.PlayerAction> {

    override suspend fun emit(value: PlayerScreenViewModel.PlayerAction) {
        val previous = viewModel.reducerState
        val next = viewModel.reduce(previous, value)
        // If the states are equal, nothing is written, so a repeated action causes no save and no
        // UI emission.
        if (next != previous) {
            viewModel.reducerState = next

            if (viewModel.searchDraftFlow.value != next.draftQuery) {
                viewModel.searchDraftFlow.value = next.draftQuery
            }

            viewModel.persistSavedState(next)
            viewModel._uiState.value = next.toUiState()
        }

        // Data snapshot changes trigger a favorites prune, serialized through the effect runner.
        if (
            value is PlayerScreenViewModel.PlayerAction.CatalogUpdated ||
            value is PlayerScreenViewModel.PlayerAction.FavoritesUpdated ||
            value is PlayerScreenViewModel.PlayerAction.AppConfigUpdated
        ) {
            // Launching lets emit return without waiting for the prune, which runs against next
            // even when the state did not change.
            scope.launch { viewModel.effectRunner.run { viewModel.maybePruneFavorites(next) } }
        }
    }
}
