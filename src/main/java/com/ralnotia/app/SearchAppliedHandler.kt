/*
 * Forwards an applied search query to dispatchReducer as a SearchApplied action.
 */
package com.ralnotia.app

internal class SearchAppliedHandler(
    private val model: MainScreenViewModel,
) : suspend (String) -> Unit {
    override suspend fun invoke(query: String) {
        model.dispatchReducer(MainScreenViewModel.MainAction.SearchApplied(query))
    }
}
