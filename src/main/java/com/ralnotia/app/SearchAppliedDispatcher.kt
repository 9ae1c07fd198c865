/*
 * Turns an applied search query into a SearchApplied action for the view model's reducer.
 */
package com.ralnotia.app

internal class SearchAppliedDispatcher(
    private val viewModel: PlayerScreenViewModel,
) {
    suspend operator fun invoke(query: String) {
        viewModel.dispatchReducer(PlayerScreenViewModel.PlayerAction.SearchApplied(query))
    }
}
