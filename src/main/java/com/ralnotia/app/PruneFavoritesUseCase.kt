/*
 * Passes validKeys and catalogReady to the favorites manager's pruning call, running it on the IO
 * dispatcher.
 */
package com.ralnotia.app

import kotlinx.coroutines.withContext

class PruneFavoritesUseCase(
    private val favoritesManager: FavoritesManager
) {
    suspend fun prune(validKeys: Set<String>, catalogReady: Boolean) {
        withContext(AppDataScope.ioDispatcher()) {
            favoritesManager.pruneToValidKeys(validKeys, catalogReady)
        }
    }
}
