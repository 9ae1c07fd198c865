/*
 * Reduces each action against the model's current state and stores and persists the result. It
 * then syncs the search draft and UI state, and after catalog, favorites or config updates it
 * launches favorite pruning.
 */
package com.ralnotia.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class MainActionCollector(
    private val model: MainScreenViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<MainScreenViewModel.MainAction> {
    override suspend fun emit(action: MainScreenViewModel.MainAction) {
        val newState = model.reduce(model.reducerState, action)
        model.reducerState = newState
        if (model.searchDraftFlow.value != newState.draftQuery) {
            model.searchDraftFlow.value = newState.draftQuery
        }
        model.persistSavedState(newState)
        model.mutableUiState.value = newState.toUiState()
        val needsPrune =
            action is MainScreenViewModel.MainAction.CatalogUpdated ||
                action is MainScreenViewModel.MainAction.FavoritesUpdated ||
                action is MainScreenViewModel.MainAction.AppConfigUpdated
        if (needsPrune) {
            // Pruning runs in its own coroutine through effectRunner with this newState, so emit
            // returns without waiting for it.
            scope.launch {
                model.effectRunner.run {
                    model.maybePruneFavorites(newState)
                }
            }
        }
    }
}
