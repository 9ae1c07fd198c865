/*
 * Passes the favorites list unchanged to the runtime owner's snapshot sync, synchronously on the
 * caller's thread.
 */
package com.ralnotia.app

internal class SyncFavoritesBlocking(
    private val runtime: SubscriptionManagerRuntime,
    private val favorites: List<SubscriptionManager.FavoriteEntry>,
) {
    operator fun invoke() {
        runtime.owner.syncFavoritesSnapshotBlocking(favorites)
    }
}
