/*
 * Suspending counterpart of the favorites sync that switches to AppDataScope's IO dispatcher, runs
 * the blocking call there, then resumes the caller.
 */
package com.ralnotia.app

import kotlinx.coroutines.withContext

internal class SyncFavoritesSuspend(
    private val runtime: SubscriptionManagerRuntime,
    private val favorites: List<SubscriptionManager.FavoriteEntry>,
) {
    suspend operator fun invoke() = withContext(AppDataScope.ioDispatcher()) {
        SyncFavoritesBlocking(runtime, favorites).invoke()
    }
}
