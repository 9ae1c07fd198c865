/*
 * Forwards toggle, add and remove of a favorite key to FavoritesManager, each on AppDataScope's IO
 * dispatcher inside serialRunner.run.
 */
package com.ralnotia.app

import kotlinx.coroutines.withContext

class ToggleFavoriteUseCase(
    private val favoritesManager: FavoritesManager
) {
    /**
     * Each instance creates its own runner, so it is not shared with SyncFavoritesUseCase's
     * runner.
     */
    private val serialRunner = SubscriptionSerialRunner()

    suspend fun toggle(identityKey: String): Unit = serialRunner.run {
        withContext(AppDataScope.ioDispatcher()) {
            favoritesManager.toggleFavorite(identityKey)
        }
    }

    suspend fun add(identityKey: String): Unit = serialRunner.run {
        withContext(AppDataScope.ioDispatcher()) {
            favoritesManager.addFavorite(identityKey)
        }
    }

    suspend fun remove(identityKey: String): Unit = serialRunner.run {
        withContext(AppDataScope.ioDispatcher()) {
            favoritesManager.removeFavorite(identityKey)
        }
    }
}
