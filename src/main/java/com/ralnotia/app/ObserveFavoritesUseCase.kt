/*
 * Returns the favorites manager's StateFlow directly; its value property holds the latest
 * snapshot.
 */
package com.ralnotia.app

import kotlinx.coroutines.flow.StateFlow

class ObserveFavoritesUseCase(
    private val favoritesManager: FavoritesManager,
) {
    operator fun invoke(): StateFlow<FavoritesSnapshot> = favoritesManager.observe()
}
